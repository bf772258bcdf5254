/*
 * Tests the analytics SDK's storage and upload layer: `SessionDatabase` rows, the `Reporter` that
 * packs them and posts them to a collection server, and `DataWriter`'s byte format. setUp resets
 * the platform and the analytics state and points uploads at the in-process `PlatformServer`,
 * whose `packs()` records every body it receives. Records are inserted directly through
 * `db.insertRecord` or produced by `AnalyticsBfData`. `Reporter.cancelScheduled` stops the
 * periodic upload so that each `remoteTask.run()` is the only upload under test. The tests then
 * check what was sent, what was deleted, how packs are limited in size, and that computed record
 * sizes equal the bytes written.
 */
package com.obvivex.analyticssdk.storage;

import static org.cocos2dx.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnelor.server.PlatformServer;
import com.obvivex.analyticssdk.common.AppInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.plugin.AnalyticsBfData;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Port 18766 is the one `Harness.freshPlatform` starts `PlatformServer` on, so uploads in this
     * class land in `PlatformServer.packs()`.
     */
    private static final String SERVER = "http://127.0.0.1:18766/collect";
    private SessionDatabase db;

    @Before
    public void setUp() {
        // `freshPlatform` also starts the server, so it has to run before the analytics SDK is
        // pointed at that server.
        Harness.freshPlatform();
        Harness.freshAnalytics(SERVER);
        Reporter.init(RuntimeEnvironment.getApplication());
        // Taken after `Reporter.init`, because `freshAnalytics` dropped the previous database
        // instance.
        db = Reporter.database;
    }

    private static Session session(String id, int isLaunch, long duration) {
        Session s = new Session();
        s.sessionId = id;
        s.isLaunch = isLaunch;
        s.duration = duration;
        // A fixed start time keeps written sizes and pack contents the same from run to run.
        s.startTime = 1_700_000_000_000L;
        return s;
    }

    /**
     * Makes an event whose single map value is `bytes` characters of 'x', so a test can push a
     * session over a pack size limit at will.
     */
    private static Event event(String sessionId, int bytes) {
        Event e = new Event();
        e.eventId = "e";
        e.sessionId = sessionId;
        char[] big = new char[bytes];
        Arrays.fill(big, 'x');
        e.eventMap.put("k", new String(big));
        return e;
    }

    private int count(int table) {
        // An empty where clause returns every row of the table.
        return db.query(table, "").size();
    }

    @Test
    public void uploadPostsBothPacksAndDeletesWhatWasSentButTheOpenSessionAndVisit() throws Exception {
        // The server keeps packs from earlier tests, so only those added after this count are
        // checked.
        int before = PlatformServer.packs().size();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        AnalyticsBfData analytics = new AnalyticsBfData(game.get());
        analytics.initSdk(new JSONObject("{withOutPrivacy:false,useChannel:true,appId:'a1',channelId:'c1',groupId:'g1'}"));
        // Stops the scheduled upload so that nothing is sent before the manual `remoteTask.run()`
        // below.
        Reporter.cancelScheduled();
        analytics.customEvent(new JSONObject("{eventId:'vote_cast'}"));
        db.insertRecord(session("old", 1, 5));
        db.insertRecord(event("old", 3));
        Activity2 oldVisit = new Activity2();
        oldVisit.sessionId = "old";
        db.insertRecord(oldVisit);
        ExceptionRecord crash = new ExceptionRecord();
        crash.message = "boom".getBytes(StandardCharsets.UTF_8);
        db.insertRecord(crash);
        // Inserts are queued and written in the background; waiting for an empty queue ensures
        // every row exists before the upload reads them.
        waitFor(() -> Reporter.queue.isEmpty());

        Reporter.remoteTask.run();
        StringBuilder sent = new StringBuilder();
        for (byte[] pack : PlatformServer.packs().subList(before, PlatformServer.packs().size())) {
            // ISO-8859-1 maps each byte to one char, so ASCII markers inside the binary packs can
            // be found with `contains`.
            sent.append(new String(pack, StandardCharsets.ISO_8859_1));
        }
        // The app, channel and group ids from initSdk, the custom event, the session inserted by
        // hand and the crash message must all appear in the sent bytes.
        for (String part : new String[] {"a1", "c1", "g1", "vote_cast", "old", "boom"}) {
            assertTrue(part, sent.toString().contains(part));
        }
        assertEquals(0, count(SessionDatabase.TABLE_EVENT));
        assertEquals(0, count(SessionDatabase.TABLE_EXCEPTION));
        // The session and visit that are still open were sent but must stay, because they will
        // keep growing after the upload.
        assertEquals("only the open session stays", 1, count(SessionDatabase.TABLE_SESSION));
        // Read before the pause, so the name check at the end uses the row as it was when
        // uploaded.
        Activity2 open = (Activity2) db.query(SessionDatabase.TABLE_ACTIVITY, "").get(0);
        assertEquals("only the open visit stays", 1, count(SessionDatabase.TABLE_ACTIVITY));
        // Gives the open visit a measurable length, so the pause must write a duration of at least
        // 20 ms.
        Thread.sleep(20);
        game.pause();
        assertTrue(((Activity2) db.query(SessionDatabase.TABLE_ACTIVITY, "").get(0)).duration >= 20);
        // After the pause the visit is closed, so this upload is expected to delete it.
        Reporter.remoteTask.run();
        assertEquals(0, count(SessionDatabase.TABLE_ACTIVITY));
        assertEquals(AppActivity.class.getName(), open.name);
    }

    @Test
    public void failedPostDeletesNothing() throws Exception {
        // Nothing is expected to listen on port 1, so the post fails.
        Harness.freshAnalytics("http://127.0.0.1:1/collect");
        AnalyticsBfData analytics = new AnalyticsBfData(Robolectric.buildActivity(AppActivity.class).setup().get());
        analytics.initSdk(new JSONObject("{withOutPrivacy:true}"));
        Reporter.cancelScheduled();
        // `freshAnalytics` dropped the database, so the new one made by initSdk is read again.
        db = Reporter.database;
        // A failed post must leave the first visit and its session in place for a later retry.
        waitFor(() -> count(SessionDatabase.TABLE_ACTIVITY) == 1);
        Reporter.remoteTask.run();
        assertEquals(1, count(SessionDatabase.TABLE_ACTIVITY));
        assertEquals(1, count(SessionDatabase.TABLE_SESSION));
    }

    @Test
    public void sessionPackLimitsAndEmptySessions() {
        AppInfo info = new AppInfo(RuntimeEnvironment.getApplication(), "dev", true);
        Config config = new Config(RuntimeEnvironment.getApplication(), null, null, null);
        db.insertRecord(session("empty", 0, 0));
        // A session with no events and zero duration yields no pack at all, not an empty one.
        assertNull(Reporter.buildSessionPack(info, config));

        // Rows so far: session 1 is "empty", "big" becomes session 2 with event 1, and "small"
        // becomes session 3 with event 2.
        db.insertRecord(session("big", 0, 0));
        db.insertRecord(event("big", 20000));
        db.insertRecord(session("small", 0, 0));
        db.insertRecord(event("small", 10));
        PackSet pack = Reporter.buildSessionPack(info, config);
        // Only session 2 and its event 1 go into this pack, because the 20000-char event already
        // exceeds the limit; "small" waits for the next pack.
        assertEquals("the first session goes alone even over the limit", "2", pack.rowIds(SessionDatabase.TABLE_SESSION, null, 0));
        assertEquals("1", pack.rowIds(SessionDatabase.TABLE_EVENT, null, 0));

        for (int i = 0; i < 2; i++) {
            ExceptionRecord e = new ExceptionRecord();
            e.message = new byte[10000];
            db.insertRecord(e);
        }
        // Two 10000-byte messages do not fit together, so only exception row 1 is packed.
        assertEquals("1", Reporter.buildExceptionPack(info, config).rowIds(SessionDatabase.TABLE_EXCEPTION, null, 0));
    }

    @Test
    public void databaseQueriesLaunchMappingOrphansAndDeletes() {
        // Each stored isLaunch is derived from the inserted isLaunch and duration: 0 with duration
        // 9 reads back 1, 1 with 0 reads back 2, and 1 with 4 reads back 3.
        db.insertRecord(session("launch", 0, 9));
        db.insertRecord(session("fresh", 1, 0));
        // The apostrophe in the id checks that `sessionWhereClause` quotes its value.
        db.insertRecord(session("it's", 1, 4));
        db.insertRecord(event("it's", 1));
        List<Integer> launches = new ArrayList<>();
        for (Record r : db.query(SessionDatabase.TABLE_SESSION, "")) launches.add(((Session) r).isLaunch);
        assertEquals(Arrays.asList(1, 2, 3), launches);
        assertEquals(1, db.query(SessionDatabase.TABLE_EVENT, db.sessionWhereClause("it's")).size());
        assertEquals(0, db.query(SessionDatabase.TABLE_EVENT, db.sessionWhereClause("launch")).size());

        // The sessions without events, "launch" and "fresh", are expected to go, leaving only
        // "it's".
        db.deleteOrphans();
        assertEquals("it's", ((Session) db.query(SessionDatabase.TABLE_SESSION, "").get(0)).sessionId);
        assertEquals(1, count(SessionDatabase.TABLE_SESSION));

        db.insertRecord(event("x", 1));
        db.insertRecord(event("x", 1));
        // Events now hold ids 1 ("it's"), 2 and 3 ("x"); deleting "1,3" leaves id 2 as the first
        // row.
        Reporter.deleteRows(SessionDatabase.TABLE_EVENT, "1,3");
        assertEquals(2L, ((Event) db.query(SessionDatabase.TABLE_EVENT, "").get(0)).id);
    }

    @Test
    public void sizesMatchTheWrittenBytesAndTheEventMapRoundTrips() throws Exception {
        // Edge values for `size()`: a duration beyond the int range, a negative isConnected,
        // multi-byte UTF-8 text and a null eventExt.
        Session s = session("s-1", 1, 1L << 40);
        s.isConnected = -1;
        Activity2 a = new Activity2();
        a.name = "org.cocos2dx.lua.AppActivity";
        a.refer = "狼人";
        a.realtime = 123456789;
        Event e = event("s-1", 200);
        e.eventMap.put("角色", "预言家");
        e.eventExt = null;
        s.activities = new ArrayList<>(Arrays.asList(a));
        s.events = new ArrayList<>(Arrays.asList(e));
        DataWriter writer = new DataWriter();
        writer.writeRecord(s);
        assertEquals(s.size(), writer.toByteArray().length);
        assertEquals(e.eventMap, Event.decodeMap(e.encodeMap()));
        // A session whose activity list was never set must still measure exactly what the writer
        // emits.
        Session noActivities = session("s-2", 1, 5);
        noActivities.events = s.events;
        int size = noActivities.size();
        writer = new DataWriter();
        writer.writeRecord(noActivities);
        assertEquals(size, writer.toByteArray().length);

        ExceptionRecord x = new ExceptionRecord();
        x.message = "错误".getBytes(StandardCharsets.UTF_8);
        // A repeat count of 300 needs two varint bytes, so the size must count more than one byte
        // for it.
        x.repeat = 300;
        DataWriter w2 = new DataWriter();
        w2.writeRecord(x);
        assertEquals(x.size(), w2.toByteArray().length);
        w2 = new DataWriter();
        w2.writeVarInt(300);
        // Varint of 300: the low seven bits 0101100 (0x2C) get the continuation bit and become
        // 0xAC, and 300 >> 7 = 2 gives the final byte 0x02.
        assertArrayEquals(new byte[] {(byte) 0xAC, 0x02}, w2.toByteArray());
    }
}
