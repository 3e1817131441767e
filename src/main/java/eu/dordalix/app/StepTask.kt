/*
 * Room entity for the tasks table, linked to a routine by routineId; gems gets a SQL column
 * default of 5 as well.
 */
package eu.dordalix.app

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "tasks")
data class StepTask(@PrimaryKey val id: String = UUID.randomUUID().toString(), val routineId: String, val position: Int, val title: String, val icon: String = "✦", val minutes: Int = 5, val steps: String = "", @ColumnInfo(defaultValue = "5") val gems: Int = 5)
