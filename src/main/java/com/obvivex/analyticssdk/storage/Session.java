/*
 * A session record that carries its activity and event child lists and writes itself through a
 * DataWriter. write emits a type tag of 7, the session fields, each child list preceded by its
 * count, and finally isConnected; size must add up the same fields so Reporter can estimate pack
 * sizes before anything is written. buildActivityIds and buildEventIds turn the children's stored
 * row ids into comma lists.
 */
package com.obvivex.analyticssdk.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Session implements Record {

    /**
     * TYPE_SESSION and TYPE_EXCEPTION are the keys Reporter passes to PackSet.add.
     */
    public static final int TYPE_ACTIVITY = 1;  //类型：activity
    public static final int TYPE_SESSION = 2;   //类型：session
    public static final int TYPE_EXCEPTION = 3; //类型：出错
    /**
     * -1 marks a record with no stored row; an insert sets the new row id, or -1 again if the
     * insert failed.
     */
    public long id = -1;
    public long duration;
    public long interval;
    public int isConnected;
    /**
     * Stored as given on insert, but query replaces it with 1, 2 or 3, derived from the stored
     * flag and the duration.
     */
    public int isLaunch;
    public String sessionId;
    public long startTime = 0;
    public List<Record> activities;
    public List<Record> events;
    public String activityIds;
    public String eventIds;
    
    //将 sesson 信息 写入 stream ；
    @Override
    public void write(DataWriter writer) throws IOException {
        writer.writeVarInt(7); // 数据类型标识
        writer.writeString(sessionId);
        writer.writeLong(startTime);
        writer.writeInt(isLaunch);
        writer.writeLong(duration);
        // A null list is replaced with an empty one, so a count of 0 is still written and the
        // field order stays fixed.
        if (activities == null) {
            activities = new ArrayList<>();
        }

        writer.writeVarInt(activities.size());
        for (Record activity : activities) {
            writer.writeRecord(activity);
        }

        if (events == null) {
            events = new ArrayList<>();
        }

        writer.writeVarInt(events.size());
        for (Record event : events) {
            writer.writeRecord(event);
        }

        writer.writeInt(isConnected);
    }

    /**
     * Null and empty lists both count as having no children.
     */
    public boolean isEmpty() {
        if (activities != null && activities.size() > 0) {
            return false;
        }

        if (events != null && events.size() > 0) {
            return false;
        }

        return true;
    }

    public void buildActivityIds() {
        if (activities == null || activities.size() == 0) {
            this.activityIds = "";
            return;
        }

        // Ids of -1, rows never stored, are skipped. Example: ids 4, -1, 9 give ",4,9", and
        // dropping the leading comma leaves "4,9".
        String s = "";
        for (Record info : activities) {
            long id = ((Activity2) info).id;
            if (id == -1) {
                continue;
            }
            s += "," + id;
        }
        // When every id was -1 the result is the empty string rather than a lone comma.
        if (s.length() == 0) {
            this.activityIds = "";
            return;
        }
        this.activityIds = s.substring(1);//去除第一个
    }

    public void buildEventIds() {
        if (events == null || events.size() == 0) {
            this.eventIds = "";
            return;
        }

        // Same rules as buildActivityIds, applied to the Event ids.
        String s = "";
        for (Record info : events) {
            long id = ((Event) info).id;
            if (id == -1) {
                continue;
            }
            s += "," + id;
        }
        if (s.length() == 0) {
            this.eventIds = "";
            return;
        }
        this.eventIds = s.substring(1);
    }

    @Override
    public int size() {
        // This must sum exactly the fields that write emits. The order can differ because it is
        // only addition, but any field added to write must be counted here too. Null lists are
        // replaced with empty ones, as write does.
        if (activities == null) {
            activities = new ArrayList<>();
        }
        if (events == null) {
            events = new ArrayList<>();
        }
        int s = 0;
        s += DataWriter.sizeOf(7);
        s += DataWriter.sizeOf(sessionId);
        s += DataWriter.sizeOf(startTime);
        s += DataWriter.sizeOf(isLaunch);
        s += DataWriter.sizeOf(duration);
        s += DataWriter.sizeOf(isConnected);

        s += DataWriter.sizeOf(activities.size());
        for (Record activity : activities) {
            s += activity.size();
        }

        s += DataWriter.sizeOf(events.size());
        for (Record event : events) {
            s += event.size();
        }

        return s;
    }
}
