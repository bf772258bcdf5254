/*
 * An event row that goes into packs through write and stores its map as a blob through encodeMap.
 * Both use writeMap's layout: a count varint, then each key and value as length-prefixed strings.
 * decodeMap reads that layout back with its own varint and string readers, sharing a cursor
 * between them.
 */
package com.obvivex.analyticssdk.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event within a session; eventMap is stored as the blob encodeMap gives.
 */
public class Event implements Record {
    public static final int TAG = 9;
    public long id;
    public String eventId;
    public String eventExt;
    /**
     * LinkedHashMap keeps insertion order, so the encoded pairs and a decoded map follow the order
     * of put.
     */
    public Map<String, String> eventMap = new LinkedHashMap<>();
    public long eventTime;
    public String sessionId;

    @Override
    public void write(DataWriter writer) throws IOException {
        writer.writeVarInt(TAG);
        writer.writeString(eventId);
        writer.writeString(eventExt);
        // The map goes inline between eventExt and eventTime; id and sessionId are not written.
        writeMap(writer);
        writer.writeLong(eventTime);
    }

    private void writeMap(DataWriter writer) {
        writer.writeVarInt(eventMap.size());
        for (Map.Entry<String, String> e : eventMap.entrySet()) {
            writer.writeString(e.getKey());
            writer.writeString(e.getValue());
        }
    }

    @Override
    public int size() {
        // Includes the size of the map count and of every pair, as write emits them.
        int s = DataWriter.sizeOf(TAG) + DataWriter.sizeOf(eventId) + DataWriter.sizeOf(eventExt)
                + DataWriter.sizeOf(eventMap.size()) + DataWriter.sizeOf(eventTime);
        for (Map.Entry<String, String> e : eventMap.entrySet()) {
            s += DataWriter.sizeOf(e.getKey()) + DataWriter.sizeOf(e.getValue());
        }
        return s;
    }

    /**
     * The blob holds only the map, with no TAG or other fields.
     */
    public byte[] encodeMap() {
        DataWriter writer = new DataWriter();
        writeMap(writer);
        return writer.toByteArray();
    }

    /** Reads what encodeMap wrote; null or empty bytes give an empty map. */
    public static Map<String, String> decodeMap(byte[] bytes) {
        Map<String, String> map = new LinkedHashMap<>();
        if (bytes == null || bytes.length == 0) {
            return map;
        }
        // A one-element array, so the readers can move a cursor that is shared between calls.
        int[] pos = {0};
        int count = readVarInt(bytes, pos);
        for (int i = 0; i < count; i++) {
            String key = readString(bytes, pos);
            // A repeated key keeps its last value; bytes after the last pair are ignored.
            map.put(key, readString(bytes, pos));
        }
        return map;
    }

    /**
     * Reverses DataWriter.writeVarInt: 0xAC then 0x02 gives 44 + (2 << 7) = 300. Bytes that end in
     * the middle of a value throw ArrayIndexOutOfBoundsException.
     */
    private static int readVarInt(byte[] bytes, int[] pos) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = bytes[pos[0]++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static String readString(byte[] bytes, int[] pos) {
        int length = readVarInt(bytes, pos);
        // The length is in UTF-8 bytes, matching writeString, and the cursor then moves past them.
        String s = new String(bytes, pos[0], length, StandardCharsets.UTF_8);
        pos[0] += length;
        return s;
    }
}
