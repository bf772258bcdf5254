/*
 * Drives the share entry point of the game's SDK bridge under Robolectric and checks that each
 * share name reaches its plug-in and that the plug-in's answer reaches the game. Each test starts
 * from fresh platform singletons and a new game activity. The `share` helper clears recorded
 * launches, calls `callSdkShare` with the screenshot path and runs the main looper. Answers are
 * then injected through the shadow activity or WeChat's response delivery and read back from the
 * UserWrapper log via `Harness.results()`. A second test checks which share names are supported
 * and how the "plugins" manifest metadata selects the loaded plug-ins.
 */
package com.calnelor.platform.plugin;

import static org.cocos2dx.Harness.idle;
import static org.cocos2dx.Harness.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnelor.platform.ShareWrapper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Arrays;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.plugin.UserWeiXinTest;
import org.cocos2dx.plugin.YokaAnySdk;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    /**
     * Built fresh in every setUp, after `freshPlatform` has cleared the singletons, so no plug-in
     * callback from an earlier test stays attached to it.
     */
    private AppActivity activity;
    private YokaAnySdk sdk;
    /**
     * Path of a 64x64 PNG written to the cache directory; every share in this class sends it as
     * the image path.
     */
    private String shot;

    @Before
    public void setUp() throws Exception {
        // Must come first: the activity and `YokaAnySdk` built next would otherwise pick up
        // singletons left over from an earlier test.
        Harness.freshPlatform();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        sdk = new YokaAnySdk(activity);
        // Runs the work that construction posted to the main looper, so the SDK is ready before
        // the first share.
        idle();
        shot = Harness.screenshot(activity, 64, 64);
    }

    private void share(String type) throws Exception {
        // Launches are recorded on the application shadow; clearing them makes
        // `getNextStartedActivity` after this share return only what this share started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        sdk.callSdkShare(new JSONObject().put("shareType", type).put("path", shot).put("name", "wolf"));
        // Plug-ins may post their launch to the main looper, so it is drained before the caller
        // inspects started activities.
        idle();
    }

    @Test
    public void callSdkShareReachesEachPluginAndItsAnswerTheGame() throws Exception {
        share("QQ");
        // QQ and QZONE are expected to launch for a result, so they are read from the activity's
        // for-result queue and not from the application's.
        ShadowActivity.IntentForResult qq = shadowOf(activity).getNextStartedActivityForResult();
        // QQ and QZONE launches are told apart by extras: QQ carries req_type 5 and no cflag,
        // QZONE carries cflag 1.
        assertEquals(5, qq.intent.getIntExtra("req_type", 0));
        assertFalse(qq.intent.hasExtra("cflag"));
        // An OK result with an empty JSON response becomes the "YokaAnySdk 10002 QQ" line checked
        // at the end, and the cancelled QZONE result below becomes "YokaAnySdk 10001 QZONE".
        shadowOf(activity).receiveResult(qq.intent, Activity.RESULT_OK, new Intent().putExtra("key_response", "{}"));
        share("QZONE");
        ShadowActivity.IntentForResult qzone = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, qzone.intent.getIntExtra("cflag", 0));
        shadowOf(activity).receiveResult(qzone.intent, Activity.RESULT_CANCELED, null);

        // The WeChat plug-in needs an appId before it can send, so it is created and initialised
        // before the WXFRIENDLINE share.
        org.cocos2dx.plugin.UserWeiXin weixin = new org.cocos2dx.plugin.UserWeiXin(activity);
        weixin.initSdk(new java.util.Hashtable<>(java.util.Collections.singletonMap("appId", "wx0123456789abcdef")));
        share("WXFRIENDLINE");
        // WeChat's request goes out through the application context, so it is read from the
        // application shadow and not from the activity's for-result queue.
        Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
        Bundle sent = wx.getExtras();
        // WXFRIENDLINE is expected to map to the timeline scene in the bundle that the WeChat SDK
        // writes.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        // A bind login started after the share takes over the shared WeChat callback; the auth
        // response delivered next yields "UserWeiXin 20000 bind-code".
        weixin.loginForBind();
        idle();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "bind-code";
        UserWeiXinTest.deliverFromWeChat(auth);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        // A later share response must still reach the game as "YokaAnySdk 10003 WXFRIENDLINE", and
        // the assertion below checks that the shared callback went back to the WeChat plug-in.
        UserWeiXinTest.deliverFromWeChat(resp);
        assertEquals("later answers go to the game's WeChat plug-in again", weixin,
                ShareWrapper.getInstance().getSharedCallBack());

        share("WEIBO");
        // The Weibo launch is not started at once, so the looper is run repeatedly until an
        // activity shows up.
        Harness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("ShareTransActivity"));
        // Request code 1 with error code 0 is expected to become "YokaAnySdk 10002 WEIBO".
        shadowOf(activity).callOnActivityResult(1, 0, new Intent().putExtra("_weibo_resp_errcode", 0));

        // The first logged entry is left out; the five answers after it must appear in this exact
        // order, which also proves that each answer went to the share that caused it.
        assertEquals(Arrays.asList("YokaAnySdk 10002 QQ", "YokaAnySdk 10001 QZONE", "UserWeiXin 20000 bind-code",
                "YokaAnySdk 10003 WXFRIENDLINE",
                "YokaAnySdk 10002 WEIBO"), results().subList(1, results().size()));
    }

    @Test
    public void onlyTheFiveNamesAndPluginsGroupedAsTheMetaDataSays() throws Exception {
        PluginManager manager = PluginManager.getInstance();
        // Exactly these five share names count as supported.
        for (String name : new String[] {"QQ", "QZONE", "WXFRIEND", "WXFRIENDLINE", "WEIBO"}) {
            assertTrue(name, manager.isSupportFunction(name));
        }
        assertFalse(manager.isSupportFunction("FACEBOOK"));
        // An unsupported name must start no activity at all.
        share("FACEBOOK");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The package's metadata bundle is live, so changing it here changes what the next `init`
        // reads.
        Bundle meta = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        String[][] cases = {{"QQ", ""}, {"WEIBO;QQ", "QQ WEIBO"}, {"WXFRIEND|QZONE;", "QZONE WXFRIEND"},
            {"QQ;WEIBO;", "QQ WEIBO"}};
        for (String[] c : cases) {
            // `init` runs on a new manager each round, so plug-ins from the previous case cannot
            // leak into this one.
            Harness.freshPlatform();
            meta.putString("plugins", c[0]);
            PluginManager.getInstance().init(activity);
            StringBuilder loaded = new StringBuilder();
            for (String name : new String[] {"QQ", "QZONE", "WEIBO", "WXFRIEND"}) {
                if (PluginManager.getInstance().isSupportFunction(name)) loaded.append(loaded.length() > 0 ? " " : "").append(name);
            }
            // The metadata value serves as the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], loaded.toString());
        }
    }
}
