/*
 * Room data access for routines, tasks, progress, the timer, day plans and reward events. The Flow
 * queries emit again whenever their tables change, so callers observe whole lists, while the
 * suspend calls do single reads and writes. Most inserts replace any row with the same primary
 * key. Reward events are inserted with IGNORE instead, so an existing event with that key is kept
 * and the call returns -1.
 */
package eu.dordalix.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StepsDao {
    @Query("SELECT * FROM routines ORDER BY position") fun routines(): Flow<List<Routine>>
    /**
     * Sorted by routineId and then position, so each routine's tasks come grouped and in order.
     */
    @Query("SELECT * FROM tasks ORDER BY routineId,position") fun tasks(): Flow<List<StepTask>>
    @Query("SELECT * FROM progress ORDER BY day DESC") fun history(): Flow<List<Progress>>
    /**
     * The timer is a single row with id 1, and this emits null while that row is absent.
     */
    @Query("SELECT * FROM timer WHERE id=1") fun timer(): Flow<TimerState?>
    @Query("SELECT * FROM progress WHERE day=:day AND taskId=:taskId") suspend fun progress(day: String, taskId: String): Progress?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putProgress(progress: Progress): Long
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putRoutine(routine: Routine)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putTask(task: StepTask)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putTimer(timer: TimerState)
    @Query("DELETE FROM tasks WHERE id=:id") suspend fun deleteTask(id: String)
    @Query("SELECT * FROM day_plans ORDER BY day DESC") fun dayPlans(): Flow<List<PlannedDay>>
    @Query("SELECT * FROM day_plans WHERE day=:day") suspend fun dayPlan(day: String): PlannedDay?
    @Query("SELECT * FROM timer WHERE id=1") suspend fun currentTimer(): TimerState?
    @Query("SELECT * FROM task_reward_events ORDER BY createdAt ASC") fun rewardEvents(): Flow<List<TaskRewardEvent>>
    @Query("SELECT * FROM task_reward_events WHERE id=:id") suspend fun rewardEvent(id: String): TaskRewardEvent?
    // Returns the number of progress rows that were updated
    @Query("UPDATE progress SET status='done' WHERE day=:day AND taskId=:taskId") suspend fun confirmProgress(day: String, taskId: String): Int
    /**
     * Returns the count of changed rows, which is zero when the event is missing or already
     * dismissed.
     */
    @Query("UPDATE task_reward_events SET dismissed=1 WHERE id=:id AND dismissed=0") suspend fun dismissRewardEvent(id: String): Int
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putDayPlan(plan: PlannedDay)
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun putRewardEvent(event: TaskRewardEvent): Long
    @Update suspend fun updateRewardEvent(event: TaskRewardEvent)
    @Query("UPDATE task_reward_events SET dismissed=1") suspend fun dismissAllRewardEvents()
}
