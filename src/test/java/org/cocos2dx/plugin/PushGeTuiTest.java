/*
 * Runs the push plugin under Robolectric. Constructing PushGeTui asks Android to start
 * DemoPushService, which in turn asks for PushIntentService, and the test starts each one by hand
 * from the shadow application's queue. Messages then reach PushIntentService as transmit intents.
 * The test checks the feedback logged under "PushManager", any activity that was opened, and the
 * payload in results(). Tag results are read from the last "getui" log line.
 */
package org.cocos2dx.plugin;

import static org.cocos2dx.Harness.logs;
import static org.cocos2dx.Harness.results;
import static org.cocos2dx.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTTransmitMessage;

import java.util.Collections;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.PrivacyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushGeTuiTest {
    private Application app;
    private AppActivity activity;

    @Before
    public void setUp() {
        Harness.freshPlatform();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Work queued while the activity launched finishes before a test constructs PushGeTui.
        Harness.idle();
    }

    /** Android starts the app's push service, then the one the push core asked for. */
    private void runStartedService() {
        // getNextStartedService removes the intent from the queue, so the push service has to be
        // taken before the intent service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DemoPushService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DemoPushService.class, service).create().startCommand(0, 1);
        // The second start request appears only after the push service has done its work, so the
        // queue is polled instead of being read at once.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(PushIntentService.class, intent).create().startCommand(0, 1);
    }

    private static void deliver(String payload) {
        // A null payload gives a message with no bytes, which is used to check that nothing is
        // handed to the game.
        GTTransmitMessage msg = new GTTransmitMessage("appid", "task1", "msg1",
                payload == null ? null : payload.getBytes(), RuntimeEnvironment.getApplication().getPackageName(), "cid");
        Intent intent = new Intent(GTIntentService.ACTION_TRANSMIT).putExtra(GTIntentService.EXTRA_MESSAGE, msg);
        Robolectric.buildService(PushIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void clientIdReachesTheGame() {
        new PushGeTui(activity);
        runStartedService();
        String result = results().get(results().size() - 1);
        // The client id is reported with code 0 as 32 lowercase hex characters.
        assertTrue(result, result.matches("PushGeTui 0 [0-9a-f]{32}"));
    }

    @Test
    public void messageSendsFeedbackOpensTheAppAndHandsThePayloadLater() {
        new PushGeTui(activity);
        runStartedService();
        long sent = System.currentTimeMillis();
        deliver("{\"room\":7}");
        // Each delivered message logs exactly one feedback line.
        assertEquals(Collections.singletonList("feedback task1 msg1 90001 sent"), logs("PushManager"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // No running task lists AppActivity yet, so the message opens PrivacyActivity.
        assertEquals(PrivacyActivity.class.getName(), opened.getComponent().getClassName());
        waitFor(() -> results().contains("PushGeTui 1 {\"room\":7}"));
        // The payload reaches the game only after a delay of at least 1900 ms from delivery.
        assertTrue(System.currentTimeMillis() - sent >= 1900);

        // A running task whose base activity is AppActivity makes the app count as open. The
        // second delivery therefore still sends feedback but starts no activity.
        ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
        running.baseActivity = new ComponentName(app, AppActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(running));
        deliver(null);
        assertEquals(2, logs("PushManager").size());
        assertNull("running app is not opened again, no payload nothing to hand", shadowOf(app).getNextStartedActivity());
    }

    private static String tagResult(PushGeTui push, String tags) {
        push.setTags(tags);
        java.util.List<String> log = logs("getui");
        // Returns the text after the "setTags: " prefix in the latest getui log line.
        return log.get(log.size() - 1).substring("setTags: ".length());
    }

    @Test
    public void setTagsLogsEachCode() throws Exception {
        PushGeTui push = new PushGeTui(activity);
        runStartedService();
        assertEquals("设置标签成功", tagResult(push, "a;b"));
        StringBuilder many = new StringBuilder();
        // The loop runs i from 0 to 200, which gives 201 tags (t0 to t200), one over the limit the
        // expected message names.
        for (int i = 0; i <= 200; i++) many.append("t").append(i).append(';');
        assertEquals("设置标签失败, tag数量过大, 最大不能超过200个", tagResult(push, many.toString()));
        assertEquals("设置标签失败, 标签重复", tagResult(push, "a;a"));
        assertEquals("设置标签失败, tag 为空", tagResult(push, ""));

        // Clearing the client id on the PushManager singleton sends setTags down its
        // not-initialised path. This runs last because the cleared id would affect every later
        // call.
        Harness.set(PushManager.getInstance(), "mClientId", null);
        assertEquals("设置标签失败, 服务未初始化成功", tagResult(push, "a"));
    }
}
