/*
 * Tests `AnalyticsBfData`, the game's bridge to the analytics SDK, against the database it fills.
 * Each test resets the platform and analytics state, points uploads at port 1 and builds a fresh
 * `AppActivity`. It then calls bridge methods and waits for rows to be written in the background.
 * The tests cover initialisation and device id, the event id and fields stored for each event
 * call, the session and visit rows written through the activity lifecycle, crash capture, and
 * permission request counting.
 */
package org.cocos2dx.plugin;

import static org.cocos2dx.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvivex.analyticssdk.BaseSdk;
import com.obvivex.analyticssdk.storage.Activity2;
import com.obvivex.analyticssdk.storage.Event;
import com.obvivex.analyticssdk.storage.ExceptionRecord;
import com.obvivex.analyticssdk.storage.Record;
import com.obvivex.analyticssdk.storage.Session;
import com.obvivex.analyticssdk.storage.SessionDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBfDataTest {
    private ActivityController<AppActivity> controller;
    private AnalyticsBfData analytics;

    @Before
    public void setUp() {
        Harness.freshPlatform();
        // Nothing is expected to listen on port 1, so no upload succeeds and rows stay in the
        // database for the tests to read.
        Harness.freshAnalytics("http://127.0.0.1:1/collect");
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        analytics = new AnalyticsBfData(controller.get());
    }

    static List<Record> rows(int table) {
        // Reads every row of the table from the database singleton that the init under test has
        // already created.
        return SessionDatabase.getInstance(null).query(table, "");
    }

    private String prefsId() {
        // The device id kept in preferences; preferences are not cleared between inits, so every
        // form of init within one test sees the same id.
        return controller.get().getSharedPreferences("analytics_sdk", Context.MODE_PRIVATE).getString("device_id", null);
    }

    private void initAndCheck(String devInfo, boolean withDeviceId) throws Exception {
        // Reset before each form, so every init starts a new session and writes exactly one
        // session row and one visit row.
        Harness.freshAnalytics("http://127.0.0.1:1/collect");
        analytics = new AnalyticsBfData(controller.get());
        analytics.initSdk(new JSONObject(devInfo));
        waitFor(() -> rows(SessionDatabase.TABLE_SESSION).size() == 1 && rows(SessionDatabase.TABLE_ACTIVITY).size() == 1);
        assertEquals(AppActivity.class.getName(), ((Activity2) rows(SessionDatabase.TABLE_ACTIVITY).get(0)).name);
        // Forms that name withOutPrivacy report the stored device id, while "{}" reports an empty
        // string. The devInfo string is the failure message.
        assertEquals(devInfo, withDeviceId ? prefsId() : "", analytics.getDeviceId());
    }

    @Test
    public void initInEachFormThenDeviceId() throws Exception {
        initAndCheck("{withOutPrivacy:true}", true);
        initAndCheck("{withOutPrivacy:false,useChannel:true,appId:'a1',channelId:'c1',groupId:'g1'}", true);
        initAndCheck("{withOutPrivacy:false}", true);
        initAndCheck("{}", false);
        // The stored id has the 36-character form of a UUID string.
        assertTrue(prefsId().matches("[0-9a-f-]{36}"));
    }

    @Test
    public void eachEventIsStoredWithItsFieldsInTheSession() throws Exception {
        analytics.initSdk(new JSONObject("{withOutPrivacy:false}"));
        analytics.loginEvent(new JSONObject("{type:2,userName:'wolf',userLev:7,isUserNew:true}"));
        analytics.logoutEvent(new JSONObject("{userRoleId:'r9'}"));
        analytics.registerEvent(new JSONObject("{areaName:'east'}"));
        analytics.rechargeEvent(new JSONObject("{payPrice:600,orderId:'o1',leaderRank:'3'}"));
        analytics.yuanbaoExpendEvent(new JSONObject("{type:'gem',num:5}"));
        analytics.yuanbaoGot(new JSONObject("{type:'gem',num:9}"));
        analytics.itemGot(new JSONObject("{itemId:'1001',itemName:'cape',itemNum:1}"));
        analytics.consumeItem(new JSONObject("{itemId:'x',itemName:'cape'}"));
        // Number and boolean values are stored as their string text, as the assertions on "7",
        // "true" and "42" show.
        analytics.customEvent(new JSONObject("{eventId:'vote',isCountEvent:true,userId:42}"));
        analytics.customEvent(new JSONObject("{eventId:'night',value:'wolves win'}"));
        // Has no eventId, so it is expected to store nothing; this is why the wait below is for 11
        // rows, not 12.
        analytics.customEvent(new JSONObject("{value:'dropped'}"));
        analytics.updateUserInfo(new JSONObject("{userName:'seer',vipLev:'2'}"));
        waitFor(() -> rows(SessionDatabase.TABLE_EVENT).size() == 11);

        String session = ((Session) rows(SessionDatabase.TABLE_SESSION).get(0)).sessionId;
        Map<String, Event> events = new HashMap<>();
        for (Record r : rows(SessionDatabase.TABLE_EVENT)) {
            Event e = (Event) r;
            assertEquals(session, e.sessionId);
            events.put(e.eventId, e);
        }
        assertEquals("wolf", events.get("login").eventMap.get("userName"));
        assertEquals("7", events.get("login").eventMap.get("userLev"));
        assertEquals("true", events.get("login").eventMap.get("isUserNew"));
        assertEquals("r9", events.get("logout").eventMap.get("userRoleId"));
        assertEquals("east", events.get("register").eventMap.get("areaName"));
        assertEquals("600", events.get("purchase").eventMap.get("payPrice"));
        assertEquals("o1", events.get("purchase").eventMap.get("orderId"));
        assertEquals("5", events.get("currency_consume").eventMap.get("num"));
        assertEquals("9", events.get("currency_get").eventMap.get("num"));
        assertEquals("1001", events.get("item_get").eventMap.get("itemId"));
        assertEquals("the bad itemId stops the fields after it", "", events.get("item_consume").eventMap.get("itemName"));
        assertEquals("42", events.get("vote").eventMap.get("userId"));
        assertEquals(null, events.get("vote").eventExt);
        // A custom event's value is stored in eventExt, and it stays null when no value is given.
        assertEquals("wolves win", events.get("night").eventExt);
        assertEquals("seer", events.get("user_update").eventMap.get("userName"));
        assertEquals("2", events.get("user_update").eventMap.get("vipLev"));
    }

    @Test
    public void lifecycleThroughAppActivityAndANewSessionAfter30s() throws Exception {
        analytics.initSdk(new JSONObject("{withOutPrivacy:false}"));
        waitFor(() -> rows(SessionDatabase.TABLE_ACTIVITY).size() == 1);
        // Lets the visit last at least 20 ms before the pause records its duration.
        Thread.sleep(20);
        controller.pause();
        // A resume within the session timeout keeps the session and adds a second visit row.
        controller.resume();
        waitFor(() -> rows(SessionDatabase.TABLE_ACTIVITY).size() == 2);
        Activity2 first = (Activity2) rows(SessionDatabase.TABLE_ACTIVITY).get(0);
        Activity2 second = (Activity2) rows(SessionDatabase.TABLE_ACTIVITY).get(1);
        assertTrue(first.duration >= 20);
        // The new visit's refer is the class of the visit before it.
        assertEquals(AppActivity.class.getName(), second.refer);
        assertEquals(first.sessionId, second.sessionId);
        assertTrue(((Session) rows(SessionDatabase.TABLE_SESSION).get(0)).duration >= 20);

        controller.pause();
        long pausedAt = Harness.field(BaseSdk.class, "sPausedAt");
        // Moving the pause time back past the timeout makes the next resume act as if a long pause
        // had passed, without waiting for it.
        Harness.set(BaseSdk.class, "sPausedAt", pausedAt - BaseSdk.SESSION_TIMEOUT - 1000);
        controller.resume();
        waitFor(() -> rows(SessionDatabase.TABLE_SESSION).size() == 2);
        Session resumed = (Session) rows(SessionDatabase.TABLE_SESSION).get(1);
        assertEquals("a resumed session is sent as 2 while it has no duration", 2, resumed.isLaunch);
        // The gap since the pause is stored as the new session's interval.
        assertTrue(resumed.interval > BaseSdk.SESSION_TIMEOUT);
        waitFor(() -> rows(SessionDatabase.TABLE_ACTIVITY).size() == 3);
        assertNotEquals(first.sessionId, ((Activity2) rows(SessionDatabase.TABLE_ACTIVITY).get(2)).sessionId);
    }

    @Test
    public void crashIsStoredAsAnExceptionRecord() throws Exception {
        analytics.initSdk(new JSONObject("{withOutPrivacy:true}"));
        // initSdk installed a default handler, and calling it directly feeds the crash to it. The
        // record is read without waiting, so it must be stored before the call returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("wolf bite"));
        ExceptionRecord crash = (ExceptionRecord) rows(SessionDatabase.TABLE_EXCEPTION).get(0);
        assertTrue(new String(crash.message, "UTF-8").contains("IllegalStateException: wolf bite"));
        assertEquals(1, crash.repeat);
    }

    private static Object sdkField(String name) {
        return Harness.field(BaseSdk.class, name);
    }

    @Test
    public void permissionRequestsWithinTheCountAndPrivacyAgreement() throws Exception {
        // Allows two permission requests; each request made lowers the count, as the assertions
        // below show.
        BaseSdk.setRequestPermissionsCount(2);
        BaseSdk.initWithoutPrivacy(controller.get());
        assertEquals(BaseSdk.REQUEST_PHONE_STATE,
                org.robolectric.Shadows.shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        String[] phone = {android.Manifest.permission.READ_PHONE_STATE};
        // 0 and -1 are Android's PERMISSION_GRANTED and PERMISSION_DENIED results.
        analytics.onRequestPermissionsResult(BaseSdk.REQUEST_PHONE_STATE, phone, new int[] {0});
        assertEquals("granted: not asked again", 1, sdkField("sRequestPermissionsCount"));
        analytics.onRequestPermissionsResult(BaseSdk.REQUEST_PHONE_STATE, phone, new int[] {-1});
        analytics.onRequestPermissionsResult(BaseSdk.REQUEST_PHONE_STATE, phone, new int[] {-1});
        // Two denials use up the remaining count, so no further request is allowed.
        assertEquals(0, sdkField("sRequestPermissionsCount"));

        // initWithoutPrivacy leaves privacy unagreed, and only getUserPrivacy sets the flag.
        assertEquals(false, sdkField("sPrivacyAgreed"));
        analytics.getUserPrivacy();
        assertEquals(true, sdkField("sPrivacyAgreed"));
    }
}
