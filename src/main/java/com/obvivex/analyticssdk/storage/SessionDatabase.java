/*
 * A single SQLite helper keeps four tables (sessions, activities, events, exceptions) whose names
 * and column definitions come from the parallel TABLE_NAMES and COLUMNS arrays, indexed by the
 * TABLE_* constants. Insert methods map a record's fields onto those columns and write the new row
 * id back into the record; query turns rows back into records by column position, so column order
 * in COLUMNS must match the cursor indexes used there. Each public read or write takes the shared
 * LOCK, opens the database and closes it afterwards, and writes run in their own transaction.
 * Failures are caught and printed; insert then returns -1 and query returns null.
 */
package com.obvivex.analyticssdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obvivex.analyticssdk.common.DebugConfig;

import java.util.ArrayList;
import java.util.List;

public class SessionDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "collect_data.db";
    /**
     * Raising this number makes onUpgrade drop and recreate every table, which loses all stored
     * rows.
     */
    private static final int DATABASE_VERSION = 2000;

    public static final int TABLE_SESSION = 0;
    public static final int TABLE_ACTIVITY = 1;
    public static final int TABLE_EVENT = 2;
    public static final int TABLE_EXCEPTION = 3;
    private static final String TAG = "AnalyticsSdk";

    /**
     * Indexed by the TABLE_* constants; entry i names the table whose columns are COLUMNS[i].
     */
    private static final String[] TABLE_NAMES = new String[] {
        "sessions", "activitys", "events", "exceptions"
    };

    /**
     * For each table, name and SQL type pairs in column order, with _id always first. Code
     * elsewhere picks columns by position, such as COLUMNS[TABLE_SESSION][1][0] for session_id, so
     * inserting or reordering entries changes what those positions name. deleteOrphans and
     * sessionWhereClause reuse that sessions column name for the child tables, which works because
     * those tables also call the column session_id.
     */
    private static final String[][][] COLUMNS = new String[][][] {
        {
            { "_id", "INTEGER PRIMARY KEY autoincrement" },
            { "session_id", "TEXT NOT NULL" }, { "start_time", "LONG" }, { "duration","INTEGER" },
            { "is_launch","INTEGER" }, { "interval", "LONG" }, { "is_connected", "INTEGER" }
        },
        {
            { "_id", "INTEGER PRIMARY KEY autoincrement" },
            { "name", "TEXT NOT NULL" }, { "start_time", "LONG" }, { "duration","INTEGER" },
            { "session_id", "TEXT NOT NULL" }, { "refer", "TEXT NOT NULL" }, { "realtime", "LONG" }
        },
        {
            { "_id", "INTEGER PRIMARY KEY autoincrement" },
            { "event_id", "TEXT NOT NULL" }, { "event_ext", "TEXT" }, { "event_map", "BLOB"},
            { "event_time", "LONG" }, { "session_id", "TEXT NOT NULL" }
        },
        {
            { "_id", "INTEGER PRIMARY KEY autoincrement" }, { "error_time", "LONG" },
            { "message", "BLOB" }, { "repeat", "INTEGER" }, { "shashcode", "TEXT" }
        }
    };

    /**
     * Shared by every method that reads or writes rows, so only one thread works on the database
     * at a time.
     */
    private static final Object LOCK = new Object();

    private static volatile SessionDatabase instance;

    private Context context;

    /**
     * Double-checked lazy singleton; the volatile field lets other threads see the fully built
     * instance. The context is used only on the first call, and later calls return the existing
     * instance whatever context they pass.
     */
    public static SessionDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionDatabase.class) {
                if (instance == null) {
                    instance = new SessionDatabase(context);
                }
            }
        }
        return instance;
    }

    private SessionDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    //放入

    public long insert(ContentValues values, String tableName) {
        // Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails, and
        // stays -1 if an exception is thrown.
        synchronized (LOCK) {
            long count = -1;
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                long inserted = db.insert(tableName, null, values);
                // Without this mark, endTransaction in finally would roll the insert back.
                db.setTransactionSuccessful();
                count = inserted;
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // db stays null if opening failed, so there is no transaction to end; otherwise
                // the database is closed after every call and reopened by the next one.
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
            return count;
        }
    }

    //放入 activity table
    public long insertActivity(Activity2 activity) {
        ContentValues values = new ContentValues();
        String[][] c = COLUMNS[TABLE_ACTIVITY];
        values.put(c[1][0], activity.name);
        values.put(c[2][0], activity.startTime);
        values.put(c[3][0], activity.duration);
        values.put(c[4][0], activity.sessionId);
        values.put(c[5][0], activity.refer);
        values.put(c[6][0], activity.realtime);
        // The new id is copied into the record so later updates and deletes can address the row;
        // -1 marks a failed insert.
        long id = insert(values, TABLE_NAMES[TABLE_ACTIVITY]);
        activity.id = id;

        return id;
    }

    //放入 session table
    public long insertSession(Session s) {
        ContentValues values = new ContentValues();
        String[][] c = COLUMNS[TABLE_SESSION];
        values.put(c[1][0], s.sessionId);
        values.put(c[2][0], s.startTime);
        values.put(c[3][0], s.duration);
        values.put(c[4][0], s.isLaunch);
        values.put(c[5][0], s.interval);
        values.put(c[6][0], s.isConnected);

        long id = insert(values, TABLE_NAMES[TABLE_SESSION]);
        s.id = id;
        return id;
    }

    //放入 event table
    public long insertEvent(Event event) {
        ContentValues values = new ContentValues();
        String[][] c = COLUMNS[TABLE_EVENT];
        values.put(c[1][0], event.eventId);
        values.put(c[2][0], event.eventExt);
        // The map is stored as a BLOB through encodeMap, and query restores it with decodeMap.
        values.put(c[3][0], event.encodeMap());
        values.put(c[4][0], event.eventTime);
        values.put(c[5][0], event.sessionId);

        long id = insert(values, TABLE_NAMES[TABLE_EVENT]);
        event.id = id;
        return id;
    }

    //放入 exception table
    public long insertException(ExceptionRecord exceptionInfo) {
        ContentValues values = new ContentValues();
        String[][] c = COLUMNS[TABLE_EXCEPTION];
        values.put(c[1][0], exceptionInfo.errorTime);
        values.put(c[2][0], exceptionInfo.message);
        values.put(c[3][0], exceptionInfo.repeat);
        values.put(c[4][0], exceptionInfo.shashcode);
        long id = insert(values, TABLE_NAMES[TABLE_EXCEPTION]);
        exceptionInfo.id = id;
        return id;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A record of none of the four types gives index -1, which throws an
     * ArrayIndexOutOfBoundsException here.
     */
    public String tableNameOf(Record object) {

        return TABLE_NAMES[typeIndexOf(object)];
    }

    /**
     * Example: session id ab'c gives WHERE session_id = 'ab''c', keeping the value inside one SQL
     * string literal. A null id becomes the text null through String.valueOf.
     */
    public String sessionWhereClause(String sessionId) {
        // 转义单引号，防止 SQL 注入
        return String.format("WHERE %s = '%s'", COLUMNS[TABLE_SESSION][1][0],
                String.valueOf(sessionId).replace("'", "''"));
    }

    public void deleteRows(int type, String ids) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            try {
                // ids is put into the IN list as given, so it must be a comma list of row ids such
                // as 4,9, the form buildActivityIds produces; type must be a TABLE_* value because
                // it indexes both TABLE_NAMES and COLUMNS.
                String sql = String.format("DELETE FROM %s WHERE %s IN (%s)", TABLE_NAMES[type],
                        COLUMNS[type][0][0], ids);
                db = this.getWritableDatabase();
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();

            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Returns -1 for any other record type.
     */
    public int typeIndexOf(Record object) {

        int type = -1;
        if (object instanceof Event) {
            type = TABLE_EVENT;
        } else if (object instanceof Activity2) {
            type = TABLE_ACTIVITY;
        } else if (object instanceof Session) {
            type = TABLE_SESSION;
        } else if (object instanceof ExceptionRecord) {
            type = TABLE_EXCEPTION;
        }

        return type;
    }

    /**
     * whereClause is appended after the table name unchanged, so it may hold a WHERE or a LIMIT or
     * be empty. Returns an empty list when no row matches and null when the query throws.
     */
    public List<Record> query(int type, String whereClause) {
        synchronized (LOCK) {

            // Opened outside the try, so a failure to open the database is thrown to the caller
            // instead of returning null.
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                List<Record> records = new ArrayList<>();
                String sql = String.format("SELECT * FROM %s %s", TABLE_NAMES[type], whereClause);
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    Record object = null;
                    switch (type) {
                        case TABLE_ACTIVITY:
                            Activity2 activity = new Activity2();
                            activity.id = cursor.getInt(0);
                            activity.name = cursor.getString(1);
                            activity.startTime = cursor.getLong(2);
                            activity.duration = cursor.getInt(3);
                            activity.sessionId = cursor.getString(4);
                            activity.refer = cursor.getString(5);
                            activity.realtime = cursor.getLong(6);
                            object = activity;
                            break;
                        case TABLE_EVENT:
                            Event event = new Event();
                            event.id = cursor.getInt(0);
                            event.eventId = cursor.getString(1);
                            event.eventExt = cursor.getString(2);
                            event.eventMap = Event.decodeMap(cursor.getBlob(3));
                            event.eventTime = cursor.getLong(4);
                            event.sessionId = cursor.getString(5);
                            object = event;
                            break;
                        case TABLE_SESSION:
                            Session session = new Session();
                            session.id = cursor.getInt(0);
                            session.sessionId = cursor.getString(1);
                            session.startTime = cursor.getLong(2);
                            session.duration = cursor.getInt(3);
                            // is_launch 为 0 时记 1；否则 duration 为 0 记 2，其余记 3
                            if (cursor.getInt(4) == 0) {
                                session.isLaunch = 1;
                            } else {
                                session.isLaunch = 3;
                                if (0 == session.duration) {
                                    session.isLaunch = 2;
                                }
                            }

                            session.interval = cursor.getLong(5);
                            session.isConnected = cursor.getInt(6);
                            object = session;
                            break;
                        case TABLE_EXCEPTION:
                            ExceptionRecord exceptionInfo = new ExceptionRecord();
                            exceptionInfo.id = cursor.getInt(0);
                            exceptionInfo.errorTime = cursor.getLong(1);
                            exceptionInfo.message = cursor.getBlob(2);
                            exceptionInfo.repeat = cursor.getInt(3);
                            exceptionInfo.shashcode = cursor.getString(4);
                            object = exceptionInfo;
                            break;
                    }
                    if (object != null) {
                        records.add(object);
                    }
                }
                return records;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Runs even when the query throws, after the cursor is closed.
                db.close();
            }

            return null;
        }
    }

    /**
     * Deletes session rows whose session_id appears in neither the activity nor the event table,
     * so a session without children is removed. GROUP BY 1 lists each id once per subquery and
     * UNION drops duplicates between them. The SQL is built before taking LOCK, since that step is
     * only string work.
     */
    public void deleteOrphans() {
        String sql = String.format("DELETE FROM %s WHERE %s NOT IN ( " +
            "SELECT %s FROM %s GROUP BY 1 UNION " +
            "SELECT %s FROM %s GROUP BY 1) ",
            TABLE_NAMES[TABLE_SESSION],
            COLUMNS[TABLE_SESSION][1][0], COLUMNS[TABLE_SESSION][1][0], TABLE_NAMES[TABLE_ACTIVITY],
            COLUMNS[TABLE_SESSION][1][0], TABLE_NAMES[TABLE_EVENT]);

        SQLiteDatabase db = null;
        synchronized (LOCK) {
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }
    //更新 activity duration
    public void updateActivityDuration(Activity2 activity) {
        synchronized (LOCK) {
            // An id of 0 is treated as a row never inserted, so the update is skipped, with an
            // error logged when DebugConfig reports debug.
            if (activity.id == 0) {
                if (DebugConfig.isDebug()) {
                    Log.e(TAG, "activity info id is 0, it was added?");
                }
                return;
            }

            SQLiteDatabase db = null;
            try {
                String[][] c = COLUMNS[TABLE_ACTIVITY];
                ContentValues values = new ContentValues();
                values.put(c[3][0], activity.duration);

                db = getWritableDatabase();
                db.beginTransaction();
                // Matches by _id, so only that one activity row changes.
                db.update(TABLE_NAMES[TABLE_ACTIVITY], values, c[0][0] + "=?",
                        new String[] {
                            String.valueOf(activity.id)
                        });
                db.setTransactionSuccessful();

            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    public void updateSessionDuration(Session s) {
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            try {
                String[][] c = COLUMNS[TABLE_SESSION];
                ContentValues values = new ContentValues();
                values.put(c[3][0], s.duration);
                db = getWritableDatabase();
                db.beginTransaction();
                // Matches by session_id rather than _id, so every session row sharing that id gets
                // the new duration.
                db.update(TABLE_NAMES[TABLE_SESSION], values, c[1][0] + "=?", new String[]{
                        s.sessionId
                });
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Dispatches on the runtime type; any other type returns -1 without touching the database.
     */
    public long insertRecord(Record object) {
        if (object instanceof Session) {
            return insertSession((Session) object);
        }

        if (object instanceof Activity2) {
            return insertActivity((Activity2) object);
        }

        if (object instanceof Event) {
            return insertEvent((Event) object);
        }

        if (object instanceof ExceptionRecord) {
            return insertException((ExceptionRecord) object);
        }

        return -1;
    }

    @Override
    public synchronized void close() {
        try {
            super.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds one CREATE TABLE per COLUMNS entry. Example: the exceptions entry gives CREATE
        // TABLE IF NOT EXISTS exceptions (_id INTEGER PRIMARY KEY autoincrement,error_time
        // LONG,message BLOB,repeat INTEGER,shashcode TEXT); each column adds a leading comma and
        // substring(1) drops the first one.
        for (int i = 0; i < COLUMNS.length; i++) {
            String colText = "";
            for (int j = 0; j < COLUMNS[i].length; j++) {
                colText += String.format(",%s %s", COLUMNS[i][j][0], COLUMNS[i][j][1]);
            }

            String sql = String.format("CREATE TABLE IF NOT EXISTS %s (%s)",
                    TABLE_NAMES[i], colText.substring(1));
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both version numbers: every table is dropped and recreated, so any rows not yet
        // deleted are lost on every upgrade.
        for (int i = 0; i < TABLE_NAMES.length; i++) {
            String sql = String.format("DROP TABLE IF EXISTS %s", TABLE_NAMES[i]);
            db.execSQL(sql);
        }
        onCreate(db);
    }
}
