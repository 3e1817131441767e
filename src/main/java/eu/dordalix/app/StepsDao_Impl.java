/*
 * Stores and reads day plans, routines, step tasks, per-day progress rows, reward events and one
 * timer row in SQLite through Room. The constructor builds one adapter per write; each holds the
 * SQL text and a bind routine that copies the entity's getters into numbered placeholders. The put
 * and update methods hand a single entity to these adapters inside a write transaction. Reads take
 * two forms: list queries wrapped by FlowUtil.createFlow, which run again whenever their table
 * changes, and one-shot suspending lookups that return one entity or null. Every read looks up its
 * columns by name and rebuilds entities through their constructors, turning stored integers back
 * into booleans by testing for non-zero.
 */
package eu.dordalix.app;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements StepsDao over Room's connection API. Writes go through the adapters built below. Each
 * query prepares its statement per run, reads it row by row and closes it in a finally block.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class StepsDao_Impl implements StepsDao {
  // Database every statement runs on. DBUtil uses it to open connections and transactions, and
  // FlowUtil uses it to learn when a watched table changes so that a flow runs its query again.
  private final RoomDatabase __db;

  // Writes PlannedDay rows with INSERT OR REPLACE. When a new row collides with a key of a stored
  // row, SQLite deletes the old row and inserts the new one, so a repeated put overwrites instead
  // of failing.
  private final EntityInsertAdapter<PlannedDay> __insertAdapterOfPlannedDay;

  // Writes reward events with INSERT OR IGNORE. A row that collides with a stored key is dropped
  // without error, and the stored event keeps its old values; changes to an existing event go
  // through the update adapter instead.
  private final EntityInsertAdapter<TaskRewardEvent> __insertAdapterOfTaskRewardEvent;

  // Upserts Routine rows, with the same REPLACE behaviour as the PlannedDay adapter.
  private final EntityInsertAdapter<Routine> __insertAdapterOfRoutine;

  // Upserts StepTask rows, including the position column that tasks() sorts by.
  private final EntityInsertAdapter<StepTask> __insertAdapterOfStepTask;

  // Inserts Progress rows with INSERT OR IGNORE. A later put that collides with a stored row
  // leaves that row unchanged, including a status that confirmProgress has already set to done.
  private final EntityInsertAdapter<Progress> __insertAdapterOfProgress;

  // Upserts TimerState rows. timer() and currentTimer() read only the row with id 1, so a timer
  // written under any other id is never returned by them.
  private final EntityInsertAdapter<TimerState> __insertAdapterOfTimerState;

  // Rewrites every column of one stored TaskRewardEvent, finding the row by the entity's id.
  private final EntityDeleteOrUpdateAdapter<TaskRewardEvent> __updateAdapterOfTaskRewardEvent;

  // Builds all seven adapters once. Each adapter keeps only SQL text and binding logic and
  // receives a connection on every call, so one instance serves every put.
  public StepsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPlannedDay = new EntityInsertAdapter<PlannedDay>() {
      @Override
      protected String createQuery() {
        // Placeholders 1 to 4 follow the column order written here. The bind method below must use
        // the same numbers, or values land in the wrong columns.
        return "INSERT OR REPLACE INTO `PlannedDay` (`day`,`taskIdsJson`,`checkedIn`,`approved`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final PlannedDay entity) {
        // A null String is bound as SQL NULL because bindText needs a non-null value. The same
        // null-or-text pattern covers every String column in this file.
        if (entity.getDay() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getDay());
        }
        if (entity.getTaskIdsJson() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTaskIdsJson());
        }
        // Booleans are stored as integers, true as 1 and false as 0. The readers below turn them
        // back by testing for non-zero.
        final int _tmp = entity.getCheckedIn() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getApproved() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
      }
    };
    this.__insertAdapterOfTaskRewardEvent = new EntityInsertAdapter<TaskRewardEvent>() {
      @Override
      protected String createQuery() {
        // Fifteen placeholders match the fifteen listed columns in order. The text id comes from
        // the entity, so the caller supplies each event's identity.
        return "INSERT OR IGNORE INTO `TaskRewardEvent` (`id`,`day`,`taskId`,`title`,`gems`,`phase`,`routineId`,`icon`,`createdAt`,`routineComplete`,`journeyEarned`,`journeyMilestone`,`streakDays`,`bestStreak`,`streakDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final TaskRewardEvent entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDay() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDay());
        }
        if (entity.getTaskId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTaskId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        // gems is bound through bindLong, which widens an int without loss. The readers cast it
        // back to int.
        statement.bindLong(5, entity.getGems());
        if (entity.getPhase() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPhase());
        }
        if (entity.getRoutineId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getRoutineId());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getIcon());
        }
        // createdAt keeps its full 64-bit value on write and on read, and rewardEvents() sorts by
        // it.
        statement.bindLong(9, entity.getCreatedAt());
        final int _tmp = entity.getRoutineComplete() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1 = entity.getJourneyEarned() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        // journeyMilestone, streakDays and bestStreak are widened here and narrowed back with an
        // (int) cast when read, so values inside the int range round-trip exactly.
        statement.bindLong(12, entity.getJourneyMilestone());
        statement.bindLong(13, entity.getStreakDays());
        statement.bindLong(14, entity.getBestStreak());
        if (entity.getStreakDate() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getStreakDate());
        }
      }
    };
    this.__insertAdapterOfRoutine = new EntityInsertAdapter<Routine>() {
      @Override
      protected String createQuery() {
        // Routine uses the same upsert rule as PlannedDay. hour and minute are plain integers that
        // routines() sorts by.
        return "INSERT OR REPLACE INTO `Routine` (`id`,`title`,`hour`,`minute`,`days`,`reminder`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Routine entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        statement.bindLong(3, entity.getHour());
        statement.bindLong(4, entity.getMinute());
        // days is one integer, written and read back unchanged; this class puts no range on it.
        statement.bindLong(5, entity.getDays());
        final int _tmp = entity.getReminder() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.__insertAdapterOfStepTask = new EntityInsertAdapter<StepTask>() {
      @Override
      protected String createQuery() {
        // Eight placeholders map to the eight StepTask columns. routineId is stored as text and
        // links a task to a routine only by value.
        return "INSERT OR REPLACE INTO `StepTask` (`id`,`routineId`,`position`,`title`,`icon`,`minutes`,`steps`,`gems`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final StepTask entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getRoutineId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getRoutineId());
        }
        // position drives the ORDER BY in tasks(). Two tasks with equal positions come back in an
        // order SQL does not fix.
        statement.bindLong(3, entity.getPosition());
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getIcon());
        }
        // minutes and gems are ints widened for binding and cast back to int on read.
        statement.bindLong(6, entity.getMinutes());
        // steps is a nullable text column, stored as NULL when the entity holds null.
        if (entity.getSteps() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getSteps());
        }
        statement.bindLong(8, entity.getGems());
      }
    };
    this.__insertAdapterOfProgress = new EntityInsertAdapter<Progress>() {
      @Override
      protected String createQuery() {
        // Conflicting Progress inserts are ignored. putProgress returns the adapter's row id,
        // which Room reports as -1 when the row was skipped.
        return "INSERT OR IGNORE INTO `Progress` (`day`,`taskId`,`title`,`status`,`completedAt`,`gems`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Progress entity) {
        if (entity.getDay() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getDay());
        }
        if (entity.getTaskId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTaskId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getStatus());
        }
        // completedAt is a full long, and history() lists rows by it with the largest value first.
        statement.bindLong(5, entity.getCompletedAt());
        statement.bindLong(6, entity.getGems());
      }
    };
    this.__insertAdapterOfTimerState = new EntityInsertAdapter<TimerState>() {
      @Override
      protected String createQuery() {
        // REPLACE on TimerState means that writing a row with an existing id swaps in the new
        // values, which lets putTimer overwrite the row that timer() reads.
        return "INSERT OR REPLACE INTO `TimerState` (`id`,`taskId`,`day`,`remainingMs`,`deadline`,`running`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final TimerState entity) {
        // id is numeric here, unlike the text ids of the other tables, and both timer readers look
        // only for the value 1.
        statement.bindLong(1, entity.getId());
        if (entity.getTaskId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTaskId());
        }
        if (entity.getDay() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDay());
        }
        // remainingMs and deadline are longs, kept at full width on write and on read.
        statement.bindLong(4, entity.getRemainingMs());
        statement.bindLong(5, entity.getDeadline());
        final int _tmp = entity.getRunning() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.__updateAdapterOfTaskRewardEvent = new EntityDeleteOrUpdateAdapter<TaskRewardEvent>() {
      @Override
      protected String createQuery() {
        // UPDATE OR ABORT stops the statement and undoes its changes when a constraint fails. If
        // no row has the WHERE id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `TaskRewardEvent` SET `id` = ?,`day` = ?,`taskId` = ?,`title` = ?,`gems` = ?,`phase` = ?,`routineId` = ?,`icon` = ?,`createdAt` = ?,`routineComplete` = ?,`journeyEarned` = ?,`journeyMilestone` = ?,`streakDays` = ?,`bestStreak` = ?,`streakDate` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final TaskRewardEvent entity) {
        // Placeholders 1 to 15 set the new values in the SET order of the SQL.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getDay() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDay());
        }
        if (entity.getTaskId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTaskId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        statement.bindLong(5, entity.getGems());
        if (entity.getPhase() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPhase());
        }
        if (entity.getRoutineId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getRoutineId());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getIcon());
        }
        statement.bindLong(9, entity.getCreatedAt());
        final int _tmp = entity.getRoutineComplete() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1 = entity.getJourneyEarned() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        statement.bindLong(12, entity.getJourneyMilestone());
        statement.bindLong(13, entity.getStreakDays());
        statement.bindLong(14, entity.getBestStreak());
        if (entity.getStreakDate() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getStreakDate());
        }
        // The id is bound again as placeholder 16 for the WHERE clause. Both id bindings come from
        // the same getter, so this adapter can change the other fourteen columns but never the id
        // itself.
        if (entity.getId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getId());
        }
      }
    };
  }

  // Upserts one day plan in its own write transaction, suspending until the write ends and then
  // yielding Unit.
  @Override
  public Object putDayPlan(final PlannedDay plan, final Continuation<? super Unit> $completion) {
    // Throws NullPointerException before any database work, so a null argument never opens a
    // transaction.
    if (plan == null) throw new NullPointerException();
    // The flags ask for a writable connection (read-only false) and a transaction (true). The
    // insert is committed when the block returns and rolled back when it throws.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPlannedDay.insert(_connection, plan);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns the row id from the OR IGNORE insert. A caller can compare it with -1 to learn that an
  // event with a colliding key was already stored and was kept.
  @Override
  public Object putRewardEvent(final TaskRewardEvent event,
      final Continuation<? super Long> $completion) {
    if (event == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfTaskRewardEvent.insertAndReturnId(_connection, event);
    }, $completion);
  }

  // Upserts a routine, with the same null check and transaction flags as putDayPlan.
  @Override
  public Object putRoutine(final Routine routine, final Continuation<? super Unit> $completion) {
    if (routine == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfRoutine.insert(_connection, routine);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Upserts a step task. Removal goes through deleteTask, because no adapter here deletes StepTask
  // rows by entity.
  @Override
  public Object putTask(final StepTask task, final Continuation<? super Unit> $completion) {
    if (task == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfStepTask.insert(_connection, task);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Adds a progress row unless it collides, returning its row id or -1. confirmProgress acts only
  // on rows whose status is pending, so the status written here decides whether that later call
  // can change the row.
  @Override
  public Object putProgress(final Progress progress,
      final Continuation<? super Long> $completion) {
    if (progress == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfProgress.insertAndReturnId(_connection, progress);
    }, $completion);
  }

  // Writes a timer row. Any write to TimerState makes the timer() flow run its query again, but
  // only a row with id 1 shows up there.
  @Override
  public Object putTimer(final TimerState timer, final Continuation<? super Unit> $completion) {
    if (timer == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfTimerState.insert(_connection, timer);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Overwrites the stored event that has the same id. The count returned by handle is dropped and
  // Unit is returned, so an id with no row passes without notice.
  @Override
  public Object updateRewardEvent(final TaskRewardEvent event,
      final Continuation<? super Unit> $completion) {
    if (event == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle runs the UPDATE on the transaction's connection, so a constraint failure throws out
      // of the block and rolls the transaction back.
      __updateAdapterOfTaskRewardEvent.handle(_connection, event);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits every routine sorted by time of day. Each write to the Routine table triggers a fresh
  // query and a newly built list.
  @Override
  public Flow<List<Routine>> routines() {
    // hour is compared first and minute only breaks ties: (7,30) comes before (9,0) because 7 is
    // less than 9, and (7,5) comes before (7,30) by minute.
    final String _sql = "SELECT * FROM Routine ORDER BY hour, minute";
    // The table array tells Room which table's writes should run this query again. The false flag
    // means no transaction wraps the read.
    return FlowUtil.createFlow(__db, false, new String[] {"Routine"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up once by name before the loop, so SELECT * works whatever
        // the table's physical column order. A missing column throws before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfHour = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hour");
        final int _columnIndexOfMinute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "minute");
        final int _columnIndexOfDays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "days");
        final int _columnIndexOfReminder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reminder");
        final List<Routine> _result = new ArrayList<Routine>();
        // step() moves to the next row and returns false after the last one, so an empty table
        // yields an empty list, never null.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final int _tmpHour;
          // SQLite integers are 64-bit, and the cast keeps the low 32 bits, so values stored
          // inside the int range come back exactly.
          _tmpHour = (int) (_stmt.getLong(_columnIndexOfHour));
          final int _tmpMinute;
          _tmpMinute = (int) (_stmt.getLong(_columnIndexOfMinute));
          final int _tmpDays;
          _tmpDays = (int) (_stmt.getLong(_columnIndexOfDays));
          final boolean _tmpReminder;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfReminder));
          // Any non-zero value reads as true, so 1, 2 and -1 all give true and only 0 gives false.
          _tmpReminder = _tmp != 0;
          final Routine _item = new Routine(_tmpId,_tmpTitle,_tmpHour,_tmpMinute,_tmpDays,_tmpReminder);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or a row read
        // throws.
        _stmt.close();
      }
    });
  }

  // Emits all step tasks as one list ordered only by position. The query does not filter by
  // routineId, so tasks of different routines that share a position sit next to each other.
  @Override
  public Flow<List<StepTask>> tasks() {
    final String _sql = "SELECT * FROM StepTask ORDER BY position";
    return FlowUtil.createFlow(__db, false, new String[] {"StepTask"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRoutineId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routineId");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfIcon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon");
        final int _columnIndexOfMinutes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "minutes");
        final int _columnIndexOfSteps = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "steps");
        final int _columnIndexOfGems = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gems");
        final List<StepTask> _result = new ArrayList<StepTask>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpRoutineId;
          if (_stmt.isNull(_columnIndexOfRoutineId)) {
            _tmpRoutineId = null;
          } else {
            _tmpRoutineId = _stmt.getText(_columnIndexOfRoutineId);
          }
          final int _tmpPosition;
          // position is narrowed back to int after being stored as a 64-bit integer.
          _tmpPosition = (int) (_stmt.getLong(_columnIndexOfPosition));
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpIcon;
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null;
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon);
          }
          final int _tmpMinutes;
          _tmpMinutes = (int) (_stmt.getLong(_columnIndexOfMinutes));
          final String _tmpSteps;
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null;
          } else {
            _tmpSteps = _stmt.getText(_columnIndexOfSteps);
          }
          final int _tmpGems;
          _tmpGems = (int) (_stmt.getLong(_columnIndexOfGems));
          final StepTask _item = new StepTask(_tmpId,_tmpRoutineId,_tmpPosition,_tmpTitle,_tmpIcon,_tmpMinutes,_tmpSteps,_tmpGems);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Emits every progress row, newest completedAt first. The list is refreshed on any Progress
  // write, including the status changes made by confirmProgress.
  @Override
  public Flow<List<Progress>> history() {
    // DESC puts the largest completedAt first, for example 2000 before 1500 before 0. Rows with
    // equal values have no fixed order.
    final String _sql = "SELECT * FROM Progress ORDER BY completedAt DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"Progress"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "day");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCompletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completedAt");
        final int _columnIndexOfGems = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gems");
        final List<Progress> _result = new ArrayList<Progress>();
        while (_stmt.step()) {
          final String _tmpDay;
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null;
          } else {
            _tmpDay = _stmt.getText(_columnIndexOfDay);
          }
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final long _tmpCompletedAt;
          // completedAt is read as a full long, with no narrowing cast.
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt);
          final int _tmpGems;
          _tmpGems = (int) (_stmt.getLong(_columnIndexOfGems));
          final Progress _item = new Progress(_tmpDay,_tmpTaskId,_tmpTitle,_tmpStatus,_tmpCompletedAt,_tmpGems);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Emits all planned days sorted by their day text, refreshed on any PlannedDay write.
  @Override
  public Flow<List<PlannedDay>> dayPlans() {
    // day is text, so rows sort by string comparison: "10" comes before "9" because '1' is less
    // than '9'. Only values of equal width sort in numeric order.
    final String _sql = "SELECT * FROM PlannedDay ORDER BY day";
    return FlowUtil.createFlow(__db, false, new String[] {"PlannedDay"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "day");
        final int _columnIndexOfTaskIdsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskIdsJson");
        final int _columnIndexOfCheckedIn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "checkedIn");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final List<PlannedDay> _result = new ArrayList<PlannedDay>();
        while (_stmt.step()) {
          final String _tmpDay;
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null;
          } else {
            _tmpDay = _stmt.getText(_columnIndexOfDay);
          }
          final String _tmpTaskIdsJson;
          if (_stmt.isNull(_columnIndexOfTaskIdsJson)) {
            _tmpTaskIdsJson = null;
          } else {
            _tmpTaskIdsJson = _stmt.getText(_columnIndexOfTaskIdsJson);
          }
          final boolean _tmpCheckedIn;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCheckedIn));
          _tmpCheckedIn = _tmp != 0;
          final boolean _tmpApproved;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfApproved));
          _tmpApproved = _tmp_1 != 0;
          final PlannedDay _item = new PlannedDay(_tmpDay,_tmpTaskIdsJson,_tmpCheckedIn,_tmpApproved);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Looks up one plan by day and returns it, or null when no row matches.
  @Override
  public Object dayPlan(final String day, final Continuation<? super PlannedDay> $completion) {
    final String _sql = "SELECT * FROM PlannedDay WHERE day=?";
    // Uses a read-only connection with no transaction, the same flag pair as every single-row
    // lookup in this file.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null day is bound as SQL NULL. In SQL, NULL = NULL is never true, so such a lookup
        // finds no row and returns null.
        if (day == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, day);
        }
        final int _columnIndexOfDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "day");
        final int _columnIndexOfTaskIdsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskIdsJson");
        final int _columnIndexOfCheckedIn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "checkedIn");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final PlannedDay _result;
        // Only the first row is read; any further matching rows are left unread.
        if (_stmt.step()) {
          final String _tmpDay;
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null;
          } else {
            _tmpDay = _stmt.getText(_columnIndexOfDay);
          }
          final String _tmpTaskIdsJson;
          if (_stmt.isNull(_columnIndexOfTaskIdsJson)) {
            _tmpTaskIdsJson = null;
          } else {
            _tmpTaskIdsJson = _stmt.getText(_columnIndexOfTaskIdsJson);
          }
          final boolean _tmpCheckedIn;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCheckedIn));
          _tmpCheckedIn = _tmp != 0;
          final boolean _tmpApproved;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfApproved));
          _tmpApproved = _tmp_1 != 0;
          _result = new PlannedDay(_tmpDay,_tmpTaskIdsJson,_tmpCheckedIn,_tmpApproved);
        } else {
          // No match gives null rather than an exception, so callers must check the result.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits every reward event, oldest first. Puts, updates and dismissals all trigger a new
  // emission because the flow watches TaskRewardEvent.
  @Override
  public Flow<List<TaskRewardEvent>> rewardEvents() {
    // id breaks ties between events that share a createdAt. Two events at time 100 with ids "a"
    // and "b" always appear with "a" first, across every emission.
    final String _sql = "SELECT * FROM TaskRewardEvent ORDER BY createdAt, id";
    return FlowUtil.createFlow(__db, false, new String[] {"TaskRewardEvent"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "day");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfGems = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gems");
        final int _columnIndexOfPhase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phase");
        final int _columnIndexOfRoutineId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routineId");
        final int _columnIndexOfIcon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfRoutineComplete = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routineComplete");
        final int _columnIndexOfJourneyEarned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journeyEarned");
        final int _columnIndexOfJourneyMilestone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journeyMilestone");
        final int _columnIndexOfStreakDays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streakDays");
        final int _columnIndexOfBestStreak = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bestStreak");
        final int _columnIndexOfStreakDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streakDate");
        final List<TaskRewardEvent> _result = new ArrayList<TaskRewardEvent>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpDay;
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null;
          } else {
            _tmpDay = _stmt.getText(_columnIndexOfDay);
          }
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final int _tmpGems;
          _tmpGems = (int) (_stmt.getLong(_columnIndexOfGems));
          final String _tmpPhase;
          if (_stmt.isNull(_columnIndexOfPhase)) {
            _tmpPhase = null;
          } else {
            _tmpPhase = _stmt.getText(_columnIndexOfPhase);
          }
          final String _tmpRoutineId;
          if (_stmt.isNull(_columnIndexOfRoutineId)) {
            _tmpRoutineId = null;
          } else {
            _tmpRoutineId = _stmt.getText(_columnIndexOfRoutineId);
          }
          final String _tmpIcon;
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null;
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final boolean _tmpRoutineComplete;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfRoutineComplete));
          _tmpRoutineComplete = _tmp != 0;
          final boolean _tmpJourneyEarned;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfJourneyEarned));
          _tmpJourneyEarned = _tmp_1 != 0;
          final int _tmpJourneyMilestone;
          _tmpJourneyMilestone = (int) (_stmt.getLong(_columnIndexOfJourneyMilestone));
          final int _tmpStreakDays;
          _tmpStreakDays = (int) (_stmt.getLong(_columnIndexOfStreakDays));
          final int _tmpBestStreak;
          _tmpBestStreak = (int) (_stmt.getLong(_columnIndexOfBestStreak));
          final String _tmpStreakDate;
          if (_stmt.isNull(_columnIndexOfStreakDate)) {
            _tmpStreakDate = null;
          } else {
            _tmpStreakDate = _stmt.getText(_columnIndexOfStreakDate);
          }
          final TaskRewardEvent _item = new TaskRewardEvent(_tmpId,_tmpDay,_tmpTaskId,_tmpTitle,_tmpGems,_tmpPhase,_tmpRoutineId,_tmpIcon,_tmpCreatedAt,_tmpRoutineComplete,_tmpJourneyEarned,_tmpJourneyMilestone,_tmpStreakDays,_tmpBestStreak,_tmpStreakDate);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Fetches one reward event by id, or null. A null id matches nothing, for the same NULL
  // comparison reason as in dayPlan.
  @Override
  public Object rewardEvent(final String id,
      final Continuation<? super TaskRewardEvent> $completion) {
    final String _sql = "SELECT * FROM TaskRewardEvent WHERE id=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "day");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfGems = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gems");
        final int _columnIndexOfPhase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phase");
        final int _columnIndexOfRoutineId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routineId");
        final int _columnIndexOfIcon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfRoutineComplete = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routineComplete");
        final int _columnIndexOfJourneyEarned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journeyEarned");
        final int _columnIndexOfJourneyMilestone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "journeyMilestone");
        final int _columnIndexOfStreakDays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streakDays");
        final int _columnIndexOfBestStreak = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bestStreak");
        final int _columnIndexOfStreakDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streakDate");
        final TaskRewardEvent _result;
        // Reads only the first matching row; the result is null when the id has no row.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpDay;
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null;
          } else {
            _tmpDay = _stmt.getText(_columnIndexOfDay);
          }
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final int _tmpGems;
          _tmpGems = (int) (_stmt.getLong(_columnIndexOfGems));
          final String _tmpPhase;
          if (_stmt.isNull(_columnIndexOfPhase)) {
            _tmpPhase = null;
          } else {
            _tmpPhase = _stmt.getText(_columnIndexOfPhase);
          }
          final String _tmpRoutineId;
          if (_stmt.isNull(_columnIndexOfRoutineId)) {
            _tmpRoutineId = null;
          } else {
            _tmpRoutineId = _stmt.getText(_columnIndexOfRoutineId);
          }
          final String _tmpIcon;
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null;
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final boolean _tmpRoutineComplete;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfRoutineComplete));
          _tmpRoutineComplete = _tmp != 0;
          final boolean _tmpJourneyEarned;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfJourneyEarned));
          _tmpJourneyEarned = _tmp_1 != 0;
          final int _tmpJourneyMilestone;
          _tmpJourneyMilestone = (int) (_stmt.getLong(_columnIndexOfJourneyMilestone));
          final int _tmpStreakDays;
          _tmpStreakDays = (int) (_stmt.getLong(_columnIndexOfStreakDays));
          final int _tmpBestStreak;
          _tmpBestStreak = (int) (_stmt.getLong(_columnIndexOfBestStreak));
          final String _tmpStreakDate;
          if (_stmt.isNull(_columnIndexOfStreakDate)) {
            _tmpStreakDate = null;
          } else {
            _tmpStreakDate = _stmt.getText(_columnIndexOfStreakDate);
          }
          _result = new TaskRewardEvent(_tmpId,_tmpDay,_tmpTaskId,_tmpTitle,_tmpGems,_tmpPhase,_tmpRoutineId,_tmpIcon,_tmpCreatedAt,_tmpRoutineComplete,_tmpJourneyEarned,_tmpJourneyMilestone,_tmpStreakDays,_tmpBestStreak,_tmpStreakDate);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Fetches the progress row for one day and task. Both columns must match, and a null for either
  // argument finds nothing.
  @Override
  public Object progress(final String day, final String taskId,
      final Continuation<? super Progress> $completion) {
    final String _sql = "SELECT * FROM Progress WHERE day=? AND taskId=?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (day == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, day);
        }
        // Placeholder 2 is taskId, because binding follows the order of the ? marks in the SQL,
        // day first.
        _argIndex = 2;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        final int _columnIndexOfDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "day");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCompletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completedAt");
        final int _columnIndexOfGems = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gems");
        final Progress _result;
        if (_stmt.step()) {
          final String _tmpDay;
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null;
          } else {
            _tmpDay = _stmt.getText(_columnIndexOfDay);
          }
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final long _tmpCompletedAt;
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt);
          final int _tmpGems;
          _tmpGems = (int) (_stmt.getLong(_columnIndexOfGems));
          _result = new Progress(_tmpDay,_tmpTaskId,_tmpTitle,_tmpStatus,_tmpCompletedAt,_tmpGems);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits the row with id 1, or null when there is none. Invalidation works per table, so a write
  // to any TimerState row, whatever its id, makes the flow read and emit the id 1 row again.
  @Override
  public Flow<TimerState> timer() {
    // The id is fixed in the SQL text, so this query binds no arguments.
    final String _sql = "SELECT * FROM TimerState WHERE id=1";
    return FlowUtil.createFlow(__db, false, new String[] {"TimerState"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "day");
        final int _columnIndexOfRemainingMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remainingMs");
        final int _columnIndexOfDeadline = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deadline");
        final int _columnIndexOfRunning = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "running");
        final TimerState _result;
        // With no row, null is emitted, so collectors must handle a missing timer.
        if (_stmt.step()) {
          final int _tmpId;
          // id is narrowed to int for the TimerState constructor; for the row read here it is
          // always 1.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpDay;
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null;
          } else {
            _tmpDay = _stmt.getText(_columnIndexOfDay);
          }
          final long _tmpRemainingMs;
          _tmpRemainingMs = _stmt.getLong(_columnIndexOfRemainingMs);
          final long _tmpDeadline;
          _tmpDeadline = _stmt.getLong(_columnIndexOfDeadline);
          final boolean _tmpRunning;
          final int _tmp;
          // running is true for any non-zero stored value.
          _tmp = (int) (_stmt.getLong(_columnIndexOfRunning));
          _tmpRunning = _tmp != 0;
          _result = new TimerState(_tmpId,_tmpTaskId,_tmpDay,_tmpRemainingMs,_tmpDeadline,_tmpRunning);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // One-shot form of timer(): same query and mapping, but it suspends, reads once and does not
  // watch for later changes.
  @Override
  public Object currentTimer(final Continuation<? super TimerState> $completion) {
    final String _sql = "SELECT * FROM TimerState WHERE id=1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "day");
        final int _columnIndexOfRemainingMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remainingMs");
        final int _columnIndexOfDeadline = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deadline");
        final int _columnIndexOfRunning = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "running");
        final TimerState _result;
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpDay;
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null;
          } else {
            _tmpDay = _stmt.getText(_columnIndexOfDay);
          }
          final long _tmpRemainingMs;
          _tmpRemainingMs = _stmt.getLong(_columnIndexOfRemainingMs);
          final long _tmpDeadline;
          _tmpDeadline = _stmt.getLong(_columnIndexOfDeadline);
          final boolean _tmpRunning;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfRunning));
          _tmpRunning = _tmp != 0;
          _result = new TimerState(_tmpId,_tmpTaskId,_tmpDay,_tmpRemainingMs,_tmpDeadline,_tmpRunning);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes reward events with the given id and returns how many rows were removed. The result is
  // 0 when nothing matched, including when the id is null.
  @Override
  public Object dismissRewardEvent(final String id, final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM TaskRewardEvent WHERE id=?";
    // Runs in a write transaction, so the count read after the DELETE comes from the same
    // connection that ran it.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A DELETE returns no rows, so one step() runs it to completion.
        _stmt.step();
        // Reads the number of rows changed on this connection by the statement just stepped, which
        // is the value the method returns.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every reward event in one statement and reports no count. The rewardEvents() flow then
  // emits an empty list.
  @Override
  public Object dismissAllRewardEvents(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM TaskRewardEvent";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // One step() is enough, because the DELETE has no WHERE clause and yields no rows.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves matching progress rows from pending to done and returns how many changed. For example,
  // the first call on a pending row returns 1, and a repeat returns 0 because the row is no longer
  // pending.
  @Override
  public Object confirmProgress(final String day, final String taskId,
      final Continuation<? super Integer> $completion) {
    // The status='pending' test means a row that is done or has any other status is left alone.
    // The returned count therefore tells whether this call made the change.
    final String _sql = "UPDATE Progress SET status='done' WHERE day=? AND taskId=? AND status='pending'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (day == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, day);
        }
        _argIndex = 2;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        // Returns the change count of the UPDATE just run on this connection: 0 when no row
        // matched day, taskId and status together.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes a step task by id in a write transaction. It returns Unit, so a caller cannot tell
  // whether a row existed.
  @Override
  public Object deleteTask(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM StepTask WHERE id=?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step() runs the DELETE; a null id binds NULL and removes nothing.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists the type converters this DAO needs. The list is empty because every column maps directly
  // to a String, int, long or boolean.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
