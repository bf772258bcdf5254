/*
 * Records sessions, activity visits, events and crashes as rows through Reporter, and posts them
 * as packs from a periodic task. start runs once, guarded by sSession. It fixes the context and
 * Config, installs the crash handler, opens the first session and visit, and hands UPLOAD to
 * Reporter.startRemote. onResume and onPause must alternate: onPause closes the open visit and
 * stamps the session's duration, and onResume opens a new session when the pause was longer than
 * SESSION_TIMEOUT. The lifecycle methods lock the class and share sSession, sActivity,
 * sLastActivityName and sPausedAt; upload reads sSession and sActivity to keep the open rows.
 */
package com.obvivex.analyticssdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.obvivex.analyticssdk.common.AppInfo;
import com.obvivex.analyticssdk.common.DebugConfig;
import com.obvivex.analyticssdk.storage.Activity2;
import com.obvivex.analyticssdk.storage.Config;
import com.obvivex.analyticssdk.storage.Event;
import com.obvivex.analyticssdk.storage.ExceptionRecord;
import com.obvivex.analyticssdk.storage.PackSet;
import com.obvivex.analyticssdk.storage.Reporter;
import com.obvivex.analyticssdk.storage.Session;
import com.obvivex.analyticssdk.storage.SessionDatabase;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The analytics SDK: sessions and activity visits, crashes, and the upload of both to the
 * collection server. A session ends after 30 s in the background.
 */
public class BaseSdk {
    private static final String TAG = "AnalyticsSdk";
    /**
     * 30 000 ms; the check is strict, so only a pause of at least 30 001 ms ends the session.
     */
    public static final long SESSION_TIMEOUT = 30 * 1000;
    /**
     * The request code the SDK passes to requestPermissions; onRequestPermissionsResult acts only
     * on results carrying it.
     */
    public static final int REQUEST_PHONE_STATE = 7001;

    /**
     * Lowered by one per prompt, so 2 allows at most two prompts; the default 0 never asks.
     */
    private static int sRequestPermissionsCount;
    private static boolean sAppListGet;
    /**
     * Read by upload into each AppInfo; while false, pack headers carry an empty model and OS
     * version.
     */
    private static boolean sPrivacyAgreed;
    private static Context sContext;
    private static Config sConfig;
    private static Session sSession;
    private static Activity2 sActivity;
    /**
     * The name of the last paused activity, sent as the next visit's refer; empty for the first
     * visit.
     */
    private static String sLastActivityName = "";
    /**
     * Wall-clock time of the last onPause; 0 means not paused (onResume resets it), so the first
     * resume skips the timeout check.
     */
    private static long sPausedAt;

    /**
     * Handed to Reporter.startRemote, whose timer reaches it through RemoteRunnable.
     */
    private static final Runnable UPLOAD = new Runnable() {
        @Override
        public void run() {
            upload();
        }
    };

    /** How many times the SDK may ask for the phone permission. */
    public static void setRequestPermissionsCount(int count) {
        sRequestPermissionsCount = count;
    }

    /** Whether the SDK records the installed apps at init. */
    public static void setAppListGet(boolean get) {
        sAppListGet = get;
    }

    /**
     * Takes the app, channel and group ids from manifest meta-data and counts the privacy policy
     * as agreed.
     */
    public static void init(Activity activity) {
        start(activity, new Config(activity, null, null, null), true);
    }

    /**
     * A null id falls back to the matching meta-data in Config.
     */
    public static void init(Activity activity, String appId, String channelId, String groupId) {
        start(activity, new Config(activity, appId, channelId, groupId), true);
    }

    /** Starts before the user's privacy agreement: the device's details wait for getUserPrivacy. */
    public static void initWithoutPrivacy(Activity activity) {
        start(activity, new Config(activity, null, null, null), false);
    }

    /**
     * Later calls return once a session exists, even with another Config. The order matters:
     * DebugConfig and Reporter must be ready before any record is submitted, and newSession must
     * run before onResume, which returns early without a session.
     */
    private static synchronized void start(Activity activity, Config config, boolean privacyAgreed) {
        if (sSession != null) {
            return;
        }
        sContext = activity.getApplicationContext();
        sConfig = config;
        sPrivacyAgreed = privacyAgreed;
        DebugConfig.init(sContext);
        Reporter.init(sContext);
        catchCrashes();
        // isLaunch 0 and interval 0 mark the first session; a session opened after a timeout gets
        // 1 and the pause length.
        newSession(0, 0);
        onResume(activity);
        // This reads sRequestPermissionsCount, so setRequestPermissionsCount only has an effect if
        // it is called before init.
        askPhonePermission(activity);
        // setAppListGet must likewise come before init; the list goes as one app_list event that
        // maps each package name to its version name.
        if (sAppListGet) {
            // event() cannot return null here because newSession has just set sSession.
            Event apps = event("app_list", "");
            for (PackageInfo p : sContext.getPackageManager().getInstalledPackages(0)) {
                apps.eventMap.put(p.packageName, p.versionName);
            }
            Reporter.submitRecord(apps);
        }
        // Started after the first session and visit have been submitted.
        Reporter.startRemote(UPLOAD);
    }

    /** The user agreed to the privacy policy: packs carry the device's details from now on. */
    public static void getUserPrivacy(Activity activity) {
        // Takes effect at the next upload, whose header then carries model and OS version, even
        // for rows stored before the agreement; the activity argument is not read.
        sPrivacyAgreed = true;
    }

    /**
     * Does nothing once the count is 0 or when the permission is already granted.
     */
    private static void askPhonePermission(Activity activity) {
        if (sRequestPermissionsCount > 0 && activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            sRequestPermissionsCount--;
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_PHONE_STATE},
                    REQUEST_PHONE_STATE);
        }
    }

    /** A refusal of the SDK's own request is asked again while the count allows. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
            int[] grantResults) {
        // A grant, another request code or an empty result does nothing; the host activity has to
        // forward its results here.
        if (requestCode == REQUEST_PHONE_STATE && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            askPhonePermission(activity);
        }
    }

    /**
     * The callback runs on the caller's thread before this method returns.
     */
    public static void getDeviceId(Context context, ObtainDeviceidCallback callback) {
        callback.onReceived(deviceId(context));
    }

    /**
     * Synchronized, so two first calls cannot each make and store a different id. The random UUID
     * is kept in the analytics_sdk preferences and lasts until the app's data is cleared.
     */
    private static synchronized String deviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("analytics_sdk", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * Ignored before init. Example: paused at 10 000 and resumed at 45 000 gives 35 000 > 30 000,
     * so a session with interval 35 000 starts and this visit joins it.
     */
    public static synchronized void onResume(Activity activity) {
        if (sSession == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (sPausedAt > 0 && now - sPausedAt > SESSION_TIMEOUT) {
            newSession(1, now - sPausedAt);
        }
        sPausedAt = 0;
        // Each resume opens a new visit row; upload reads its id to keep the open visit out of
        // deletion.
        sActivity = new Activity2();
        sActivity.name = activity.getClass().getName();
        sActivity.startTime = now;
        sActivity.sessionId = sSession.sessionId;
        sActivity.refer = sLastActivityName;
        // elapsedRealtime counts from boot and does not follow wall-clock changes, unlike
        // startTime.
        sActivity.realtime = SystemClock.elapsedRealtime();
        Reporter.submitRecord(sActivity);
    }

    /**
     * Without an open visit nothing changes, so a second pause keeps sPausedAt at the first pause
     * time.
     */
    public static synchronized void onPause(Activity activity) {
        if (sActivity == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Durations are wall-clock differences, so a clock change in the foreground shifts them.
        sActivity.duration = now - sActivity.startTime;
        Reporter.updateRecord(sActivity);
        // Measured up to the latest pause, so the session's duration grows with each visit and
        // leaves out the final time in the background.
        sSession.duration = now - sSession.startTime;
        Reporter.updateRecord(sSession);
        sLastActivityName = sActivity.name;
        sActivity = null;
        sPausedAt = now;
    }

    /**
     * Replaces sSession; the old session's row keeps the duration set at its last pause.
     */
    private static void newSession(int isLaunch, long interval) {
        Session session = new Session();
        session.sessionId = UUID.randomUUID().toString();
        session.startTime = System.currentTimeMillis();
        session.isLaunch = isLaunch;
        session.interval = interval;
        NetworkInfo network = ((ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // 1 when an active network is connected at the session's start, else 0.
        session.isConnected = network != null && network.isConnected() ? 1 : 0;
        sSession = session;
        Reporter.submitRecord(session);
    }

    /** An event of the current session, or null before init. */
    static synchronized Event event(String eventId, String eventExt) {
        if (sSession == null) {
            return null;
        }
        Event event = new Event();
        event.eventId = eventId;
        event.eventExt = eventExt;
        event.eventTime = System.currentTimeMillis();
        event.sessionId = sSession.sessionId;
        return event;
    }

    private static void catchCrashes() {
        // The previous handler is kept and called after the record is written, so the app's or
        // system's crash handling still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                ExceptionRecord record = new ExceptionRecord();
                record.errorTime = System.currentTimeMillis();
                // The trace is kept as UTF-8 bytes; ExceptionRecord turns them back into text when
                // packed.
                record.message = trace.toString().getBytes(StandardCharsets.UTF_8);
                record.repeat = 1;
                // Hex of the trace's String.hashCode, so identical traces get the same value.
                record.shashcode = Integer.toHexString(trace.toString().hashCode());
                // The process is ending: stored at once, not through the executor.
                SessionDatabase.getInstance(sContext).insertRecord(record);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /**
     * Sends the session pack and the exception pack; what the server took is deleted, but for the
     * open session's and open visit's rows, whose durations are sent again by a later upload.
     */
    private static void upload() {
        // Built on every run, so a privacy agreement made since the last upload shows in this
        // header.
        AppInfo info = new AppInfo(sContext, deviceId(sContext), sPrivacyAgreed);
        // If the pack is null or the post fails, no row is deleted and the rows wait for a later
        // upload.
        PackSet sessions = Reporter.buildSessionPack(info, sConfig);
        if (sessions != null && post(sessions)) {
            // With no open visit, 0 is passed; ids are 0 only before insert, so no stored visit is
            // kept out.
            Activity2 visit = sActivity;
            Reporter.deleteRows(SessionDatabase.TABLE_SESSION,
                    sessions.rowIds(SessionDatabase.TABLE_SESSION, sSession.sessionId, 0));
            Reporter.deleteRows(SessionDatabase.TABLE_ACTIVITY,
                    sessions.rowIds(SessionDatabase.TABLE_ACTIVITY, null, visit == null ? 0 : visit.id));
            // Events are deleted by the ids each packed session lists in eventIds.
            Reporter.deleteRows(SessionDatabase.TABLE_EVENT, sessions.rowIds(SessionDatabase.TABLE_EVENT, null, 0));
        }
        PackSet exceptions = Reporter.buildExceptionPack(info, sConfig);
        // Sent whether or not the session pack succeeded, so a failure of one does not hold back
        // the other.
        if (exceptions != null && post(exceptions)) {
            Reporter.deleteRows(SessionDatabase.TABLE_EXCEPTION,
                    exceptions.rowIds(SessionDatabase.TABLE_EXCEPTION, null, 0));
        }
    }

    /**
     * true only for HTTP 200; any other code or any exception gives false and the rows stay. An
     * empty serverUrl makes new URL throw and ends in false.
     */
    private static boolean post(PackSet pack) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(sConfig.serverUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(pack.toByteArray());
            }
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            if (DebugConfig.isDebug()) {
                Log.w(TAG, "upload failed", e);
            }
            return false;
        }
    }
}
