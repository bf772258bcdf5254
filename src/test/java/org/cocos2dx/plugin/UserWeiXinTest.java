/*
 * Tests UserWeiXin's login, bind and share flows by playing both sides of the WeChat open SDK.
 * Requests are taken from the started-activity queue and checked to target the WeChat package.
 * Answers go back through the SDK's own MMessageActV2 channel into the app's WXEntryActivity,
 * which turns them into game results. The static api field is cleared in setUp so each test
 * registers its own.
 */
package org.cocos2dx.plugin;

import static org.cocos2dx.Harness.idle;
import static org.cocos2dx.Harness.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calnelor.platform.ShareWrapper;
import com.syritec.werewolfbattle.aligames.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserWeiXinTest {
    private AppActivity activity;
    private UserWeiXin weixin;

    @Before
    public void setUp() {
        Harness.freshPlatform();
        // api is static and would otherwise carry over from an earlier test.
        UserWeiXin.api = null;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        weixin = new UserWeiXin(activity);
        Hashtable<String, String> info = new Hashtable<>();
        info.put("appId", "wx0123456789abcdef");
        weixin.initSdk(info);
    }

    /** Sends resp to WXEntryActivity the way WeChat does, through the SDK's own message channel. */
    public static void deliverFromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response is written into a bundle. The wrapper context reports the WeChat package
        // name as the sender. The intent the SDK starts is then taken from the queue, given the
        // wx_token_key extra, and used to create WXEntryActivity.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        // This uses the same app id that setUp passes to initSdk.
        args.content = "weixin://sendresp?appid=wx0123456789abcdef";
        args.bundle = bundle;
        Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(wechat, args);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXEntryActivity.class, sent).setup();
        idle();
    }

    private Intent sentToWeChat() {
        // Removes the next started activity from the queue and asserts that it is addressed to the
        // WeChat package.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    @Test
    public void loginAndLoginForBindReportTheAuthCodeFromWXEntryActivity() {
        // initSdk gives ShareWrapper the same api instance.
        assertSame(UserWeiXin.api, ShareWrapper.getInstance().getWechatObject());
        weixin.loginForBind();
        idle();
        sentToWeChat();

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.code = "auth-code-1";
        deliverFromWeChat(ok);
        // A successful auth during a bind reports code 20000 with the auth code itself.
        assertEquals(Collections.singletonList("UserWeiXin 20000 auth-code-1"), results());

        weixin.loginForBind();
        idle();
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        deliverFromWeChat(denied);
        // A denied auth during a bind reports bind fail.
        assertEquals("UserWeiXin 20001 bind fail", results().get(1));

        weixin.login();
        idle();
        sentToWeChat();
        deliverFromWeChat(ok);
        // After a plain login, the same answers report login succ and login fail, and the auth
        // code becomes the access token.
        assertEquals("UserWeiXin 0 login succ", results().get(2));
        assertEquals("auth-code-1", weixin.getAccessToken());
        weixin.login();
        idle();
        deliverFromWeChat(denied);
        assertEquals("UserWeiXin 1 login fail", results().get(3));
    }

    @Test
    public void shareScreenSavesThroughFileProviderAndReportsTheAnswer() throws Exception {
        // A 300 by 200 screenshot is shared with tofriend false. The image is written to
        // Images/tmp/share.png under the external files directory.
        weixin.shareScreenToWX(new JSONObject().put("tofriend", false).put("path", Harness.screenshot(activity, 300, 200)));
        idle();
        sentToWeChat();
        assertTrue(new File(activity.getExternalFilesDir(null), "Images/tmp/share.png").isFile());

        // A default response has errCode 0 and reports share succ.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        deliverFromWeChat(resp);
        assertEquals(Collections.singletonList("UserWeiXin 10002 share succ"), results());
    }

    @Test
    public void shareWebpageAndInstalledCheck() throws Exception {
        UserWeiXin other = new UserWeiXin(activity);
        // A second instance with no app id reuses the static api from setUp.
        other.initSdk(new Hashtable<>());
        assertNotNull("the shared api is reused", UserWeiXin.api);
        other.shareToWX(new JSONObject("{title:'t',desc:'d',url:'https://game.example',tofriend:true}"));
        idle();
        sentToWeChat();
        deliverFromWeChat(new SendMessageToWX.Resp());
        assertEquals(Collections.singletonList("UserWeiXin 10002 share succ"), results());

        assertFalse(weixin.isWXAppInstalled());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing the WeChat package turns the installed check true.
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        assertTrue(weixin.isWXAppInstalled());
    }
}
