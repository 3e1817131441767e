package eu.dordalix.app

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** v1 → v2: gem values on tasks and progress; only done progress keeps its gems. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE StepTask ADD COLUMN gems INTEGER NOT NULL DEFAULT 5")
        db.execSQL("ALTER TABLE Progress ADD COLUMN gems INTEGER NOT NULL DEFAULT 5")
        // This must run after the ADD COLUMN above, which gives every existing row 5; it then
        // zeroes the rows that are not done.
        db.execSQL("UPDATE Progress SET gems = 0 WHERE status != 'done'")
    }
}

/** v2 → v3: the TaskRewardEvent table, seeded with the pending rows from Progress. */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""CREATE TABLE IF NOT EXISTS TaskRewardEvent (
            id TEXT NOT NULL PRIMARY KEY, day TEXT NOT NULL, taskId TEXT NOT NULL,
            title TEXT NOT NULL, gems INTEGER NOT NULL, phase TEXT NOT NULL,
            routineId TEXT NOT NULL, icon TEXT NOT NULL, createdAt INTEGER NOT NULL,
            routineComplete INTEGER NOT NULL, journeyEarned INTEGER NOT NULL,
            journeyMilestone INTEGER NOT NULL, streakDays INTEGER NOT NULL,
            bestStreak INTEGER NOT NULL, streakDate TEXT NOT NULL)""")
        // There is no column list, so the SELECT order must match the CREATE order. LEFT JOIN
        // keeps progress whose task is gone, and COALESCE then fills '' for NOT NULL columns. Day
        // D and task T give id 'pending/D/T'.
        db.execSQL("""INSERT INTO TaskRewardEvent SELECT
            'pending/' || p.day || '/' || p.taskId, p.day, p.taskId, p.title, p.gems,
            'pending', COALESCE(t.routineId,''), COALESCE(t.icon,''), p.completedAt,
            0, 0, 0, 0, 0, '' FROM Progress p LEFT JOIN StepTask t ON t.id=p.taskId
            WHERE p.status='pending'""")
    }
}

/** v3 → v4: the PlannedDay table, filled from days before today with done progress; approved
 *  reward events lose their streak snapshot. */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS PlannedDay (day TEXT NOT NULL PRIMARY KEY, taskIdsJson TEXT NOT NULL, checkedIn INTEGER NOT NULL, approved INTEGER NOT NULL)")
        // The day is compared as text against SQLite's YYYY-MM-DD form, so today is left out. OR
        // IGNORE keeps any day row already present.
        db.execSQL("INSERT OR IGNORE INTO PlannedDay SELECT DISTINCT day, '[]', 1, 1 FROM Progress WHERE status='done' AND day < date('now','localtime')")
        db.execSQL("UPDATE TaskRewardEvent SET streakDays=0, bestStreak=0, streakDate='' WHERE phase='approved'")
    }
}
