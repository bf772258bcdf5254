/*
 * Coordinates the storage side of analytics collection through static state shared by every
 * method. init sets up a SessionDatabase singleton, a bounded record queue, a Timer and a
 * five-thread pool; updateRecord and the two pack builders read the database and queue without
 * checking them, so init must run before those. Records given to submitRecord run on the pool as
 * SubmitTask jobs, while startRemote stores a task and arms a repeating timer for it. The build
 * methods read stored rows and group them into a PackSet kept near MAX_PACK_SIZE bytes by summing
 * each record's size(), and deleteRows removes rows by a comma list of ids. release stops the
 * timer and clears the timer, task and database references.
 */
package com.obvivex.analyticssdk.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obvivex.analyticssdk.common.AppInfo;
import com.obvivex.analyticssdk.common.DebugConfig;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Reporter {

    /**
     * Silently drops the record when init has not yet created the executor; otherwise the
     * SubmitTask is queued on one of the pool threads and this call returns at once.
     */
    public static void submitRecord(Record record) {
        if (executor == null) {
            return;
        }
        executor.submit(new SubmitTask(record));
    }
    private static ExecutorService executor;
    private static final String TAG = "AnalyticsSdk";
    /**
     * Byte budget for one PackSet, 18 * 1024 = 18432; the build methods stop adding records once
     * the running estimate would pass it.
     */
    public static final int MAX_PACK_SIZE = 18 * 1024; // 18K

    static boolean DEBUG;
    static ArrayBlockingQueue<Record> queue;
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * True while timerTask is armed; scheduleRemote checks it so repeated calls do not stack
     * several timer tasks.
     */
    private static boolean scheduled;
    private static Runnable remoteRunner = new RemoteRunnable();
    /**
     * Set by startRemote and cleared by release; scheduleRemote does nothing while it is null.
     */
    static Runnable remoteTask;

    static SessionDatabase database;

    public static void init(Context context) {
        if (null != database){
            if(database.getContext() == null &&  context != null){
                database.close();
                database = SessionDatabase.getInstance(context);
            }
        }

        DEBUG = DebugConfig.isDebug();

        //获取数据库实例
        if (database == null) {
            // Orphan cleanup runs only when this class obtains the database, which happens on the
            // first init and again on the first init after release has nulled the field.
            database = SessionDatabase.getInstance(context);
            database.deleteOrphans();
        }

        // Each piece of state is created only when it is null, so calling init again keeps the
        // existing queue, timer and pool.
        if (queue == null) {
            queue = new ArrayBlockingQueue<>(1000);
        }

        if (timer == null) {
            timer = new Timer();
        }

        if (executor == null) {
            executor = Executors.newFixedThreadPool(5);
        }
    }

    /**
     * Writes the new duration of a stored session or activity; any other record type is ignored. A
     * record still waiting in queue, matched through its equals, is skipped. queue must already be
     * set by init, or contains throws a NullPointerException.
     */
    public static void updateRecord(Record record) {

        if (queue.contains(record)) {
            return;
        }

        if (record instanceof Session) {
            database.updateSessionDuration((Session) record);

        } else if (record instanceof Activity2) {
            database.updateActivityDuration((Activity2) record);
        }
    }

    /**
     * Runs remoteRunner once right away on a new thread, and then arms the timer through
     * scheduleRemote, which now sees a non-null remoteTask unless a task is already scheduled.
     */
    public static void startRemote(Runnable task) {
        remoteTask = task;
        new Thread(remoteRunner).start();
        scheduleRemote();
    }

    public static PackSet buildSessionPack(AppInfo info, Config config) {

        PackSet packSet = null;

        // The second argument goes right after the table name in the SELECT, so here it acts as a
        // LIMIT and at most 50 sessions are read per pack.
        List<Record> sessions = database.query(SessionDatabase.TABLE_SESSION, "LIMIT 50");
        if (sessions == null || sessions.size() == 0) {
            return packSet;
        }
        boolean fullEmpty = true;
        packSet = new PackSet(info, config);

        // Running byte estimate, starting from the PackSet's own size plus a fixed 3.
        int packSize = 3 + packSet.size();

        for (Record record : sessions) {
            Session session = (Session) record;
            session.activities = database.query(SessionDatabase.TABLE_ACTIVITY,
                    database.sessionWhereClause(session.sessionId));

            session.events = database.query(SessionDatabase.TABLE_EVENT,
                    database.sessionWhereClause(session.sessionId));

            // A session with neither activities nor events is left out of the pack and stays in
            // the table.
            if (session.isEmpty()) {
                continue;
            }

            int tmpSize = packSize + session.size();
            // The budget is only enforced once the pack holds something, so a single oversized
            // session is still packed alone. Example: with packSize 18000 and a 600-byte session,
            // 18600 > 18432 and the loop stops, leaving later sessions for another pack.
            if (tmpSize > MAX_PACK_SIZE && !packSet.isEmpty()) {
                break;
            }
            packSize = tmpSize;

            if (DEBUG && session.activities != null) {
                Log.i(TAG, "session activities size is " + session.activities.size());
            }
            if (DEBUG && session.events != null) {
                Log.i(TAG, "session events size is " + session.events.size());
                StringBuilder events = new StringBuilder();
                for (int i = 0; i < session.events.size(); i++) {
                    events.append(((Event) session.events.get(i)).eventId);
                    events.append(" ");
                }
                if (session.events.size() > 0)
                    Log.i(TAG, "session events id(s) is " + events.toString());
            }

            // Builds comma lists of the child row ids, the form deleteRows expects inside its IN
            // clause.
            session.buildActivityIds();
            session.buildEventIds();
            packSet.add(Session.TYPE_SESSION, session);
            fullEmpty = false;
        }

        // Returns null rather than an empty PackSet when every fetched session had no children.
        if (fullEmpty) {
            return null;
        }

        if (DEBUG) {
            Log.d(TAG, "session packSet size is " + packSize / 1024.F);
        }

        return packSet;
    }
    public static PackSet buildExceptionPack(AppInfo info, Config config) {
        // An empty string adds no clause, so every exception row is read; only the byte budget
        // caps how many go into the pack.
        List<Record> items = database.query(SessionDatabase.TABLE_EXCEPTION, "");
        if (items == null || items.size() == 0) {
            return null;
        }

        boolean fullEmpty = true;
        PackSet packSet = new PackSet(info, config);
        int packSize = 3 + packSet.size();
        for (Record record : items) {
            ExceptionRecord exceptionInfo = (ExceptionRecord) record;
            int tmpSize = packSize + exceptionInfo.size();
            if (tmpSize > MAX_PACK_SIZE && !packSet.isEmpty()) {
                break;
            } else {
                fullEmpty = false;
                packSize = tmpSize;
                packSet.add(Session.TYPE_EXCEPTION, exceptionInfo);
            }
        }

        if (fullEmpty) {
            return null;
        }

        if (DEBUG) {
            Log.d(TAG, "exception packSet size is " + packSize / 1024.F);
        }

        return packSet;
    }

    public static void deleteRows(int type, String ids) {
        // Null or empty ids are ignored, so no DELETE with an empty IN list is built, and nothing
        // happens after release has cleared database.
        if (database != null && !TextUtils.isEmpty(ids)) {
            database.deleteRows(type, ids);
        }
    }

    /**
     * Only the task is cancelled; the Timer keeps running so scheduleRemote can reuse it.
     */
    public static void cancelScheduled() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        scheduled = false;
    }

    public static void scheduleRemote() {
        if (!scheduled && remoteTask != null) {
            // Cancels any leftover task object before a new one replaces it.
            cancelScheduled();

            timerTask = new RemoteTimerTask();
            // First run after 500 ms, then repeated with a fixed delay of 60000 ms, one minute.
            timer.schedule(timerTask, 500, 60000);
            scheduled = true;
            if (DEBUG) {
                Log.d(TAG, "schedule remote task");
            }
        }
    }

    /**
     * A cancelled Timer cannot take new tasks, which is why the field is nulled here and init
     * creates a fresh one. executor and queue are kept.
     */
    public static void release() {
        cancelScheduled();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
        timerTask = null;
        remoteTask = null;

        database = null;
    }
}
