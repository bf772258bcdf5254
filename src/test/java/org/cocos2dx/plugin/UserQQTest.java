/*
 * Exercises UserQQ's login, bind, share, stored-session and installed checks inside a Robolectric
 * AppActivity. Each SDK action starts an activity for a result. answer() takes that request and
 * feeds a response back through AppActivity, and the plugin's callbacks appear in results().
 * initSdk in setUp already records "UserQQ 100 init succ", so result indexes in the tests start
 * after it.
 */
package org.cocos2dx.plugin;

import static org.cocos2dx.Harness.idle;
import static org.cocos2dx.Harness.results;
import static org.cocos2dx.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UserQQTest {
    /**
     * This is a lenient org.json literal with single quotes and unquoted keys. openid becomes the
     * session id, and access_token and expires_in become the token and its expiry.
     */
    private static final String SESSION = "{access_token:'tok',expires_in:'7776000',openid:'ABCDEF123'}";
    private AppActivity activity;
    private UserQQ qq;

    @Before
    public void setUp() {
        Harness.freshPlatform();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        qq = new UserQQ(activity);
        Hashtable<String, String> info = new Hashtable<>();
        info.put("appId", "1101234567");
        qq.initSdk(info);
        idle();
    }

    /** QQ answers the request that was started last, through AppActivity. */
    private int answer(int resultCode, String response) {
        // The response goes under the key_response extra only when it is not null. The request
        // code is returned so callers can check which request was answered.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (response != null) data.putExtra("key_response", response);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started.requestCode;
    }

    private String last() {
        return results().get(results().size() - 1);
    }

    @Test
    public void loginThroughQQThenSessionAndUserInfo() {
        assertEquals("UserQQ 100 init succ", last());
        qq.login();
        idle();
        // A login is started with request code 11101.
        assertEquals(11101, answer(Activity.RESULT_OK, SESSION));
        assertEquals("UserQQ 0 login succ", last());
        assertTrue(qq.isLogined());
        assertEquals("ABCDEF123", qq.getSessionID());
        assertEquals("tok", qq.getAccessToken());
        assertEquals("7776000", qq.getAccessTokenExpires());

        qq.login();
        idle();
        // While the session is valid, a second login starts no activity and reports success at
        // once. That gives three results: init, the first login and the second login.
        assertNull("a valid session logs in at once", shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(3, results().size());

        qq.reqUserInfo();
        // The user info arrives later as JSON after "UserQQ 100 ". The expected nickname matches
        // the first six characters of the open id in SESSION.
        waitFor(() -> last().startsWith("UserQQ 100 {"));
        assertTrue(last().contains("\"nickname\":\"qq_ABCDEF\""));

        qq.logout();
        assertFalse(qq.isLogined());
    }

    @Test
    public void failedAndBindLogins() {
        qq.login();
        idle();
        // A RESULT_OK answer whose JSON is empty reports a login failure.
        answer(Activity.RESULT_OK, "{}");
        assertEquals("UserQQ 1 login fail", last());

        // There are three bind attempts. An OK answer with a session reports bind succ, and
        // RESULT_FIRST_USER with no data reports bind fail. The cancelled one reports nothing,
        // since only two entries follow the init and login results.
        qq.loginForBind();
        idle();
        answer(Activity.RESULT_OK, SESSION);
        qq.loginForBind();
        idle();
        answer(Activity.RESULT_FIRST_USER, null);
        qq.loginForBind();
        idle();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("UserQQ 20000 bind succ", "UserQQ 20001 bind fail"),
                results().subList(2, results().size()));
    }

    @Test
    public void shareResultsAndMissingKeys() throws Exception {
        qq.shareToQQ(new JSONObject("{title:'t',desc:'d',url:'https://game.example',imageUrl:'i',tofriend:false}"));
        idle();
        // Sharing to QQ uses request code 10103, and the answer {ret:0} reports share succ.
        assertEquals(10103, answer(Activity.RESULT_OK, "{ret:0}"));
        String shot = Harness.screenshot(activity, 40, 40);
        // A screen share with tofriend true sends req_type 5 along with a local image file that
        // must exist.
        qq.shareScreenToQQ(new JSONObject().put("path", shot).put("name", "n").put("tofriend", true));
        idle();
        // peek leaves the request in the queue for answer() to take.
        ShadowActivity.IntentForResult screen = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(5, screen.intent.getIntExtra("req_type", 0));
        assertTrue(new File(screen.intent.getStringExtra("imageLocalUrl")).isFile());
        answer(Activity.RESULT_CANCELED, null);
        // An empty title reports share error without starting an activity. The call with missing
        // keys reports nothing, so there are exactly three share results.
        qq.shareToQQ(new JSONObject("{title:'',desc:'d',url:'u',imageUrl:'i',tofriend:true}"));
        idle();
        qq.shareToQQ(new JSONObject("{title:'t'}"));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("UserQQ 10002 share succ", "UserQQ 10003 share cancel", "UserQQ 10001 share error"),
                results().subList(1, results().size()));
    }

    @Test
    public void storedSessionAndInstalledCheck() throws Exception {
        qq.setOpenIdAndAccessToken(new JSONObject("{openId:'O1',accessToken:'A1',expires:'3600'}"));
        // The second call, which also lacks expires, leaves the first session in place.
        qq.setOpenIdAndAccessToken(new JSONObject("{openId:'O2',accessToken:'A2'}"));
        assertTrue(qq.isLogined());
        assertEquals("O1", qq.getSessionID());
        assertEquals("3600", qq.getAccessTokenExpires());

        // The argument is a semicolon-separated list of package names. Installing only the second
        // package is enough to make the result true.
        assertFalse(qq.isQQAppInstalled("com.tencent.mobileqq;com.tencent.tim"));
        PackageInfo tim = new PackageInfo();
        tim.packageName = "com.tencent.tim";
        shadowOf(activity.getPackageManager()).installPackage(tim);
        assertTrue(qq.isQQAppInstalled("com.tencent.mobileqq;com.tencent.tim"));
    }
}
