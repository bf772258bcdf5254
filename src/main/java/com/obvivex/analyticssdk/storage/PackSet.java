/*
 * Collects the records of one upload and serializes them behind a header. The layout is a version
 * varint, eight header strings (app, channel and group ids, package, version, device id, model, OS
 * version), the record count, then each record's type varint and fields. rowIds maps what was sent
 * back to table rows, so BaseSdk can delete them after a 200.
 */
package com.obvivex.analyticssdk.storage;

import com.obvivex.analyticssdk.common.AppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One upload: a header (app and device) then the records, each after its pack type. size() is
 * the header's bytes.
 */
public class PackSet {
    private static final int VERSION = 1;
    private final AppInfo info;
    private final Config config;
    /**
     * types and records are parallel lists: index i pairs a pack type with its record.
     */
    private final List<Integer> types = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();

    public PackSet(AppInfo info, Config config) {
        this.info = info;
        this.config = config;
    }

    public void add(int type, Record record) {
        types.add(type);
        records.add(record);
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    private String[] header() {
        return new String[] {config.appId, config.channelId, config.groupId, info.packageName, info.versionName,
            info.deviceId, info.model, info.osVersion};
    }

    public int size() {
        // Covers only the version and header strings, not the count or the records.
        int s = DataWriter.sizeOf(VERSION);
        for (String field : header()) {
            s += DataWriter.sizeOf(field);
        }
        return s;
    }

    public byte[] toByteArray() throws IOException {
        DataWriter writer = new DataWriter();
        writer.writeVarInt(VERSION);
        for (String field : header()) {
            writer.writeString(field);
        }
        // The count comes before the type and record pairs.
        writer.writeVarInt(records.size());
        for (int i = 0; i < records.size(); i++) {
            writer.writeVarInt(types.get(i));
            writer.writeRecord(records.get(i));
        }
        return writer.toByteArray();
    }

    /**
     * The row ids of one table that this pack holds, as a comma list for Reporter.deleteRows;
     * the session row exceptSessionId and the activity row exceptActivityId stay out.
     */
    public String rowIds(int table, String exceptSessionId, long exceptActivityId) {
        StringBuilder ids = new StringBuilder();
        for (Record record : records) {
            String id = null;
            if (record instanceof Session) {
                Session session = (Session) record;
                // A null exceptSessionId never equals a session id, so it keeps no session out.
                if (table == SessionDatabase.TABLE_SESSION && !session.sessionId.equals(exceptSessionId)) {
                    id = String.valueOf(session.id);
                } else if (table == SessionDatabase.TABLE_ACTIVITY) {
                    // Example: activityIds "3,5,7" with exceptActivityId 5 becomes ",3,5,7," then
                    // ",3,7," and finally "3,7".
                    id = ("," + session.activityIds + ",").replace("," + exceptActivityId + ",", ",")
                            .replaceAll("^,|,$", "");
                } else if (table == SessionDatabase.TABLE_EVENT) {
                    // Event ids are taken whole from the session's list.
                    id = session.eventIds;
                }
            } else if (record instanceof ExceptionRecord && table == SessionDatabase.TABLE_EXCEPTION) {
                id = String.valueOf(((ExceptionRecord) record).id);
            }
            // A null or empty id adds nothing, so no stray commas appear; when nothing matches,
            // the result is empty.
            if (id != null && !id.isEmpty()) {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
        }
        return ids.toString();
    }
}
