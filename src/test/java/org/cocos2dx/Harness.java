/*
 * Shared test helpers for Robolectric tests: draining and polling the main looper, resetting
 * static singletons by reflection so each test behaves like a fresh process, writing a screenshot
 * file and reading log lines. Results are read from ShadowLog under the "UserWrapper" tag.
 * `freshPlatform` and `freshAnalytics` are meant to run at the start of a test before any activity
 * or SDK object is built, because they only clear static state and leave live objects alone.
 * `find`, `field` and `set` search the class hierarchy, so inherited private fields are reachable
 * too.
 */
package org.cocos2dx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;

import com.calnelor.platform.PaymentInterface;
import com.calnelor.platform.PlatformSdk;
import com.calnelor.platform.ShareWrapper;
import com.calnelor.platform.UserInterface;
import com.calnelor.platform.plugin.PluginManager;
import com.calnelor.server.PlatformServer;
import com.obvivex.analyticssdk.BaseSdk;
import com.obvivex.analyticssdk.storage.Reporter;
import com.obvivex.analyticssdk.storage.SessionDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.handler.AnySdkHandler;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Helpers shared by the tests: results handed to UserWrapper, waiting on the main looper. */
public final class Harness {
    /**
     * Only static helpers; never instantiated.
     */
    private Harness() {
    }

    /** Every "<plug-in> <code> <msg>" that reached UserWrapper so far. */
    public static List<String> results() {
        // Returned in logging order, so tests can compare whole sequences of answers.
        return logs("UserWrapper");
    }

    public static void idle() {
        // Runs the tasks currently queued on the main looper; work that background threads post
        // later needs `waitFor`.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is drained before every check, so work posted in response to earlier
            // steps counts toward the condition.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Sleeping between passes lets background threads make progress and post their
                // results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A fresh process: the platform singletons made anew, the platform server running. */
    public static void freshPlatform() {
        try {
            // PluginManager keeps its singleton in "mInstance"; the other classes use "sInstance".
            for (Class<?> c : new Class<?>[] {PlatformSdk.class, UserInterface.class, PaymentInterface.class,
                    AnySdkHandler.class, ShareWrapper.class, PluginManager.class}) {
                set(c, c == PluginManager.class ? "mInstance" : "sInstance", null);
            }
            UCGameSdk.setAnswerPaid(false);
            // Port 18766 is where StorageTest's collection URL points.
            PlatformServer.start(18766);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A fresh process for the analytics SDK: no session, a new database, no crash handler; its
     * uploads go to the given collection server.
     */
    public static void freshAnalytics(String server) {
        try {
            Class<?> sdk = BaseSdk.class;
            set(sdk, "sSession", null);
            set(sdk, "sActivity", null);
            set(sdk, "sPausedAt", 0L);
            set(SessionDatabase.class, "instance", null);
            Reporter.release();
            // Removes any crash handler that an earlier initSdk installed, so a new one can be
            // installed and checked.
            Thread.setDefaultUncaughtExceptionHandler(null);
            Context app = RuntimeEnvironment.getApplication();
            // Deleting the database file keeps rows from leaking into the next test, since the
            // file would otherwise outlive the reset instance.
            app.deleteDatabase("collect_data.db");
            // The collection server is read from the application's manifest metadata, so changing
            // it here redirects uploads made after this call.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("ANALYTICS_SERVER", server);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A screenshot file, shot.png of the given size in the context's cache, as the engine saves one. */
    public static String screenshot(Context context, int width, int height) throws IOException {
        // The name is fixed, so each call overwrites the previous screenshot.
        File file = new File(context.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Log messages with the given tag. */
    public static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** The field, declared by the target's class or a superclass; a Class target means a static field. */
    private static Field find(Object target, String name) throws NoSuchFieldException {
        // A Class argument means a static field is looked up on that class itself, not on
        // java.lang.Class.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed because the fields reached here are private.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                // At the top of the hierarchy the last NoSuchFieldException is rethrown, and
                // callers turn it into an AssertionError.
                if (c == null) throw e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            // Static fields are read with a null receiver. The unchecked cast happens at the
            // caller's assignment, so a wrong type fails there.
            return (T) find(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            // Same receiver rule as `field`; for a primitive field the boxed value is unboxed by
            // reflection, which is why `freshAnalytics` passes 0L.
            find(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
