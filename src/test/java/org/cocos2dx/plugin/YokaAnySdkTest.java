/*
 * Tests YokaAnySdk as the game's bridge to UserInterface, PaymentInterface and UCGameSdk. It
 * covers init, login with server verification, payment, exit and account switch, optional
 * functions, and role data. The init result comes from the activity starting, and a YokaAnySdk
 * created after that still receives it. Game results are read from results(), and SDK-side calls
 * are logged under "UCGameSdk" and "PlatformSdk". The app's manifest metadata is edited through
 * the shadow package manager to reach the failure paths.
 */
package org.cocos2dx.plugin;

import static org.cocos2dx.Harness.idle;
import static org.cocos2dx.Harness.logs;
import static org.cocos2dx.Harness.results;
import static org.cocos2dx.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import cn.uc.gamesdk.UCGameSdk;

import com.calnelor.platform.PaymentInterface;
import com.calnelor.platform.UserInterface;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YokaAnySdkTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        Harness.freshPlatform();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private Bundle metaData() {
        // Returns the live metadata bundle, so edits to it apply to later reads.
        return shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    }

    private YokaAnySdk created() {
        YokaAnySdk sdk = new YokaAnySdk(activity);
        idle();
        return sdk;
    }

    private YokaAnySdk loggedIn() {
        YokaAnySdk sdk = created();
        sdk.login();
        // The login result with code 102 carries the verified session as JSON.
        waitFor(() -> results().stream().anyMatch(r -> r.startsWith("YokaAnySdk 102 ")));
        return sdk;
    }

    private static String order(String... drop) throws Exception {
        // The keys are kept as spelled, including prductName. Any keys passed in are removed to
        // test orders with missing fields.
        JSONObject o = new JSONObject("{orderId:'o1',prductName:'gems',price:'6',count:'1',notifyUrl:'n',"
                + "productId:'p1',roleId:'r1',roleName:'wolf',roleLevel:'3',roleBalance:'0',serverId:'s1'}");
        for (String key : drop) o.remove(key);
        return o.toString();
    }

    @Test
    public void initResultReachesYokaAnySdkCreatedAfterIt() {
        // Idling first records the init result before the sdk is created, so it is result 0.
        idle();
        YokaAnySdk sdk = created();
        assertEquals("YokaAnySdk 100 init success", results().get(0));
        assertTrue(sdk.isInited());

        // With UC_GAME_ID removed, running init again reports 101 and turns isInited false on the
        // existing sdk.
        metaData().remove("UC_GAME_ID");
        UserInterface.getInstance().init(activity);
        idle();
        assertTrue(results().contains("YokaAnySdk 101 gameId missing"));
        assertFalse(sdk.isInited());
    }

    @Test
    public void loginVerifiesTheSessionAndKeepsTheUid() throws Exception {
        loggedIn();
        String answer = results().get(results().size() - 1).substring("YokaAnySdk 102 ".length());
        String uid = new JSONObject(answer).getString("uid");
        // parseObject turns the login answer's uid into amount_id.
        assertEquals("{\"amount_id\":\"" + uid + "\"}", PaymentInterface.getInstance().parseObject(answer));
    }

    @Test
    public void loginFailsWhenTheServerCannotVerify() {
        // Nothing listens on port 1 of the local host, so verification fails with 103.
        metaData().putString("PLATFORM_SERVER", "http://127.0.0.1:1");
        created().login();
        waitFor(() -> results().contains("YokaAnySdk 103 verify failed"));
    }

    @Test
    public void payCreatesTheOrderAndUcAnswersUnpaid() throws Exception {
        YokaAnySdk sdk = loggedIn();
        // 15 is the length of "YokaAnySdk 102 ", which is 10 + 1 + 3 + 1.
        String uid = new JSONObject(results().get(results().size() - 1).substring(15)).getString("uid");
        // An order without serverId still reaches UCGameSdk, which answers unpaid by default. The
        // logged request carries amount 6, the login uid, an MD5 sign of 32 hex characters, and an
        // order id made of T followed by digits.
        sdk.payForProduct(new JSONObject(order("serverId")));
        waitFor(() -> results().contains("YokaAnySdk 106 unpaid"));
        String pay = logs("UCGameSdk").get(0);
        assertTrue(pay, pay.contains("notifyUrl=http://127.0.0.1:18766/pay/notify/10018"));
        assertTrue(pay, pay.contains("amount=6") && pay.contains("accountId=" + uid) && pay.contains("signType=MD5"));
        assertTrue(pay, pay.matches(".*cpOrderId=T\\d+.*") && pay.matches(".*sign=[0-9a-f]{32}.*"));

        // With a paid answer the result is 105, followed by the T order id.
        UCGameSdk.setAnswerPaid(true);
        sdk.payForProduct(new JSONObject(order()));
        waitFor(() -> results().stream().anyMatch(r -> r.startsWith("YokaAnySdk 105 T")));
    }

    @Test
    public void payBeforeLoginDoesNothing() throws Exception {
        created().payForProduct(new JSONObject(order()));
        // Before login, pay still sets mOrderId but sends nothing to UCGameSdk. The only result is
        // the init one.
        waitFor(() -> Harness.field(PaymentInterface.getInstance(), "mOrderId") != null);
        idle();
        assertTrue(logs("UCGameSdk").isEmpty());
        assertEquals(1, results().size());
    }

    @Test
    public void exitSwitchAccountAndPlatform() {
        YokaAnySdk sdk = created();
        assertEquals("UC", sdk.getPlatformName());
        // 10018 matches the suffix of the notify URL checked in the pay test.
        assertEquals("10018", sdk.getPlatformId());
        sdk.exitGame();
        idle();
        sdk.notifySdkSwitchAction();
        idle();
        assertTrue(results().contains("YokaAnySdk 107 exit"));
        assertTrue(results().contains("YokaAnySdk 104 logout"));
    }

    @Test
    public void functionsGoThroughUserInterface() throws Exception {
        YokaAnySdk sdk = created();
        // The key is spelled funcitonName. exit is supported, while reall_name and a missing name
        // are not.
        assertTrue(sdk.isSupportFunction(new JSONObject("{funcitonName:'exit'}")));
        assertFalse(sdk.isSupportFunction(new JSONObject("{funcitonName:'reall_name'}")));
        assertFalse(sdk.isSupportFunction(new JSONObject("{}")));

        // These calls only log "not supported" lines. callFunction with exit does not exit, but
        // callYokaLoginTypeState with exit does.
        sdk.callFunction(new JSONObject("{funcitonName:'exit',argsStr:'a,b'}"));
        sdk.callYokaLoginTypeState(new JSONObject("{funcitonName:'yyb',flag:true}"));
        sdk.setYybLoginType("1");
        idle();
        assertFalse(results().contains("YokaAnySdk 107 exit"));
        assertTrue(logs("PlatformSdk").containsAll(java.util.Arrays.asList("not supported: exit",
                "not supported: yyb", "not supported: yyb login type 1")));

        sdk.callYokaLoginTypeState(new JSONObject("{funcitonName:'exit'}"));
        idle();
        assertTrue(results().contains("YokaAnySdk 107 exit"));
    }

    @Test
    public void roleDataGoesToUcAndGatedCallsAreSkipped() throws Exception {
        YokaAnySdk sdk = created();
        // This call uses snake_case keys, including role_lever, which become UCGameSdk's roleId,
        // roleLevel and zoneName.
        sdk.submitThirdMessage("{role_id:'r1',role_name:'wolf',role_lever:'3',server_id:'s1',server_name:'east'}");
        // The non-JSON call and the submitMumuData call with only roleId send nothing to
        // UCGameSdk, which leaves exactly two UCGameSdk logs. The refusal line checked below is
        // logged under PlatformSdk.
        sdk.createRoleMessage("not json");
        sdk.submitMumuData(new JSONObject("{roleId:'r2',roleName:'seer',roleLevel:'5',serverId:'s2',"
                + "serverName:'west',roleType:'t',partyName:'p',powerNum:'9',gameVipLevel:'1',gameMoney:'0'}"));
        sdk.submitMumuData(new JSONObject("{roleId:'r3'}"));
        String role = logs("UCGameSdk").get(0);
        assertTrue(role, role.contains("roleId=r1") && role.contains("roleLevel=3") && role.contains("zoneName=east"));
        assertTrue(logs("UCGameSdk").get(1).contains("zoneId=s2"));
        assertEquals(2, logs("UCGameSdk").size());
        assertTrue(logs("PlatformSdk").contains("create_role refused: roleId missing"));

        // The gated calls below add no PlatformSdk logs and no results.
        int before = logs("PlatformSdk").size();
        sdk.queryAntiaddictionTime();
        sdk.beginCallAnitAddiction("{role_id:'r1'}");
        sdk.callQueryCertification();
        sdk.callOpenReallNameWeb();
        sdk.callAgreePrivacy();
        sdk.callUpdate();
        idle();
        assertEquals(before, logs("PlatformSdk").size());
        assertEquals(1, results().size());
    }
}
