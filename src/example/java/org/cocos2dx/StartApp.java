/*
 * Drives the app end to end under Robolectric. The launcher intent starts the privacy activity,
 * and the test waits for its dialog and confirms it. It then builds the game activity from the
 * intent the privacy activity started. Each line of the calls file becomes a reflective call on a
 * plug-in instance cached per class name. After every call, pass runs the main looper, starts any
 * services the app requested and prints new log lines tagged UserWrapper. The field seen is shared
 * by all pass calls, so each log line is printed once.
 */
package org.cocos2dx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.PrivacyActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric as Android's launcher would, agrees to the privacy dialog, then
 * plays the engine's part: each line of the calls file, "<plug-in class> <method> [argument]", is
 * invoked on the plug-in created once from org.cocos2dx.plugin with the game activity; a line
 * "wait <ms>" lets time pass. Run: mvn -q test -Dtest=StartApp [-Dcalls=file]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Count of UserWrapper log entries already printed; it only grows, so each later pass prints
     * just the entries added since the previous one.
     */
    private int seen;

    @Test
    public void start() throws Exception {
        com.calnelor.server.PlatformServer.start(18766);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, launcher).setup().get();
        // Polls for up to 10 s and returns as soon as any dialog has been shown; the cast below
        // takes the latest dialog to be the SweetAlertDialog.
        pass(10000, () -> ShadowDialog.getLatestDialog() != null);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + dialog.getTitleText());
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        System.out.println("agreed");
        // Confirming makes the privacy activity start the next activity; the test reads that
        // intent from the shadow and builds the activity itself.
        Intent next = shadowOf(privacy).getNextStartedActivity();
        AppActivity game = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        System.out.println("started " + game.getClass().getName());

        Map<String, Object> plugins = new HashMap<>();
        String file = System.getProperty("calls", "src/example/calls.txt");
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // At most three parts, so an argument may contain spaces: "UserWrapper login" gives a
            // class and a method with no argument, while a third part keeps the rest of the line
            // whole.
            String[] part = line.split(" ", 3);
            if (part[0].equals("wait")) {
                // A condition that is never true makes pass run for the whole time, so "wait 2000"
                // gives about two seconds of looper and service work.
                pass(Long.parseLong(part[1]), () -> false);
                continue;
            }
            // One instance per class name, built through its Context constructor with the game
            // activity, so later lines call the same object and see its state.
            Object plugin = plugins.get(part[0]);
            if (plugin == null) {
                plugin = Class.forName("org.cocos2dx.plugin." + part[0]).getConstructor(Context.class).newInstance(game);
                plugins.put(part[0], plugin);
            }
            // Only methods with zero or one parameter can be called; any third part counts as a
            // single argument.
            int argc = part.length > 2 ? 1 : 0;
            Method method = null;
            for (Method m : plugin.getClass().getMethods()) {
                // the plug-in's own method before one it inherits under the same name
                if (m.getName().equals(part[1]) && m.getParameterCount() == argc
                        && (method == null || m.getDeclaringClass() == plugin.getClass())) method = m;
            }
            // The argument text is converted to the type of the chosen method's first parameter.
            Object[] args = argc == 0 ? new Object[0] : new Object[] {convert(part[2], method.getParameterTypes()[0])};
            Object ret = method.invoke(plugin, args);
            // A void method prints only the line; any other method also prints its returned value.
            System.out.println("> " + line + (method.getReturnType() == void.class ? "" : "  returns " + ret));
            // Gives each call 300 ms for asynchronous results to arrive before the next line runs.
            pass(300, () -> false);
        }
    }

    /**
     * JSONObject and Hashtable parse the text as JSON, and the Hashtable stores every value
     * through getString. int, float and boolean parse the text, and any other type receives the
     * String unchanged. For example, "yes" for a boolean becomes false, because only "true" in any
     * case parses as true.
     */
    private static Object convert(String arg, Class<?> type) throws Exception {
        if (type == JSONObject.class) return new JSONObject(arg);
        if (type == Hashtable.class) {
            Hashtable<String, String> table = new Hashtable<>();
            JSONObject json = new JSONObject(arg);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                table.put(key, json.getString(key));
            }
            return table;
        }
        if (type == int.class) return Integer.parseInt(arg);
        if (type == float.class) return Float.parseFloat(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        return arg;
    }

    /** Lets the main looper and background threads run for up to ms, printing each new result. */
    private void pass(long ms, java.util.function.BooleanSupplier done) throws Exception {
        // The do loop always runs at least once and checks done after each round, so even a ms of
        // 0 runs one round.
        long end = System.currentTimeMillis() + ms;
        do {
            // Runs every task already queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Android starts the services the app asks for.
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                // The class is loaded by the component name in the started intent; create followed
                // by startCommand with flags 0 and start id 1 stands for a single start.
                Class<? extends Service> c = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(c, service).create().startCommand(0, 1);
            }
            List<ShadowLog.LogItem> results = ShadowLog.getLogsForTag("UserWrapper");
            for (; seen < results.size(); seen++) System.out.println("  result: " + results.get(seen).msg);
            if (done.getAsBoolean()) return;
            // A short sleep lets background threads make progress between rounds.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
