package eu.dordalix.app

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Any entity change needs a version above 4, and no schema file is exported.
 */
@Database([Routine::class, StepTask::class, Progress::class, TimerState::class, PlannedDay::class, TaskRewardEvent::class], version = 4, exportSchema = false)
abstract class StepsDatabase : RoomDatabase() { abstract fun dao(): StepsDao }
