/*
 * One test takes UserWeiBo through registering with the Weibo SDK and starting a share. It then
 * checks how each share answer delivered to AppActivity.onActivityResult becomes a game result.
 */
package org.cocos2dx.plugin;

import static org.cocos2dx.Harness.idle;
import static org.cocos2dx.Harness.results;
import static org.cocos2dx.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.Hashtable;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserWeiBoTest {

    @Test
    public void registerShareAndEachAnswer() throws Exception {
        Harness.freshPlatform();
        // The SDK registers once per process; each test is a fresh process.
        Harness.set(Class.forName("com.sina.weibo.sdk.a"), "a", false);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        // Activities started during setup are cleared, so the next started activity read is the
        // share.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        UserWeiBo weibo = new UserWeiBo(activity);
        Hashtable<String, String> info = new Hashtable<>();
        info.put("appKey", "2045436852");
        info.put("redirectUrl", "https://api.weibo.com/oauth2/default.html");
        info.put("scope", "");
        weibo.configDeveloperInfo(info);
        // Registration finishes asynchronously, so the test polls for the init result.
        waitFor(() -> results().contains("UserWeiBo 100 init succ"));
        assertTrue(weibo.isInited());
        // The emulated package manager has no Weibo app installed.
        assertFalse(weibo.isWbAppInstalled());

        // Sharing still starts the SDK's ShareTransActivity even though the app is not installed.
        weibo.shareToWB(new JSONObject("{title:'t',desc:'come and play',url:'u',userid:'1'}"));
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getComponent().getClassName().endsWith("ShareTransActivity"));

        // Error codes 0, 1 and 2 report succ, cancel and fail. A result without the errcode extra
        // reports nothing, and neither does a share with missing keys, so exactly three results
        // follow the init.
        for (int errcode = 0; errcode < 3; errcode++) {
            shadowOf(activity).callOnActivityResult(1, 0, new Intent().putExtra("_weibo_resp_errcode", errcode));
        }
        shadowOf(activity).callOnActivityResult(1, 0, new Intent());
        weibo.shareToWB(new JSONObject("{title:'t'}"));
        idle();
        assertEquals(Arrays.asList("UserWeiBo 10002 succ", "UserWeiBo 10003 cancel", "UserWeiBo 10001 fail"),
                results().subList(1, results().size()));
    }
}
