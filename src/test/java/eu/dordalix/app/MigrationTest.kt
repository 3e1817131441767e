/*
 * Writes a version-1 SQLite file by hand at the path of the app's database, then reads it back
 * through app.repository.dao, which opens it at the current version. Each table is then checked:
 * the old rows survive, the new gems columns are filled in, reward events and planned days are
 * derived from the old progress, and the file records version 4.
 */
package eu.dordalix.app

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun aVersionOneDatabaseOpensAtTheCurrentVersionWithItsRows() {
        val app = ApplicationProvider.getApplicationContext<StepsApp>()
        // The databases directory may not exist yet in a fresh test run, so its parent is created
        // first.
        val file = app.getDatabasePath("little-steps.db").apply { parentFile!!.mkdirs() }
        val today = LocalDate.now().toString()
        val yesterday = LocalDate.now().minusDays(1).toString()
        // Version 1: the current tables without the gems columns, TaskRewardEvent and PlannedDay.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Routine (id TEXT NOT NULL, title TEXT NOT NULL, hour INTEGER NOT NULL, minute INTEGER NOT NULL, days INTEGER NOT NULL, reminder INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE StepTask (id TEXT NOT NULL, routineId TEXT NOT NULL, position INTEGER NOT NULL, title TEXT NOT NULL, icon TEXT NOT NULL, minutes INTEGER NOT NULL, steps TEXT NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE Progress (day TEXT NOT NULL, taskId TEXT NOT NULL, title TEXT NOT NULL, status TEXT NOT NULL, completedAt INTEGER NOT NULL, PRIMARY KEY(day, taskId))")
            db.execSQL("CREATE TABLE TimerState (id INTEGER NOT NULL, taskId TEXT NOT NULL, day TEXT NOT NULL, remainingMs INTEGER NOT NULL, deadline INTEGER NOT NULL, running INTEGER NOT NULL, PRIMARY KEY(id))")
            // 127 sets all seven weekday bits and 0 turns the reminder off, and these match the
            // defaults that the expected Routine below leaves out.
            db.execSQL("INSERT INTO Routine VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>("morning", "Morning", 7, 30, 127, 0))
            db.execSQL("INSERT INTO StepTask VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>("morning-0", "morning", 0, "Get dressed", "👕", 5, "Find your clothes."))
            db.execSQL("INSERT INTO Progress VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(yesterday, "morning-0", "Get dressed", "done", 1L))
            db.execSQL("INSERT INTO Progress VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(today, "morning-0", "Get dressed", "pending", 2L))
            db.execSQL("INSERT INTO TimerState VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>(1, "morning-0", today, 60_000L, 0L, 0))
            // Setting the version to 1 makes the app's open treat the file as version 1 and
            // migrate it from there.
            db.version = 1
        }

        val dao = app.repository.dao
        runBlocking {
            // The migrated routine equals one built with only id, title and time, so days and
            // reminder migrated to the constructor's defaults.
            assertEquals(listOf(Routine("morning", "Morning", 7, 30)), dao.routines().first())
            // The new gems column gives each existing task 5.
            assertEquals(listOf(StepTask("morning-0", "morning", 0, "Get dressed", "👕", 5, "Find your clothes.", gems = 5)), dao.tasks().first())
            // Only done progress keeps the gems the new column gives.
            assertEquals(setOf(Progress(yesterday, "morning-0", "Get dressed", "done", 1L, 5), Progress(today, "morning-0", "Get dressed", "pending", 2L, 0)), dao.history().first().toSet())
            // The timer row keeps its remaining 60 s, while deadline and running hold the values
            // the constructor's defaults give.
            assertEquals(TimerState(1, "morning-0", today, 60_000L), dao.currentTimer())
            // Only the pending row becomes a reward event, with an id made of its status, day and
            // task id.
            assertEquals(listOf("pending/$today/morning-0"), dao.rewardEvents().first().map { it.id })
            // Only yesterday, whose step was done, becomes a planned day: checked in, approved and
            // with an empty task list.
            assertEquals(listOf(PlannedDay(yesterday, "[]", checkedIn = true, approved = true)), dao.dayPlans().first())
        }
        // Opening the file again read-only confirms that the migrated version was written to disk.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(4, it.version) }
    }
}
