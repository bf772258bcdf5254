/*
 * A visit row that can also encode itself into a pack.
 */
package com.obvivex.analyticssdk.storage;

import java.io.IOException;

/**
 * One visit of an activity within a session; id 0 until inserted, -1 if the insert failed.
 */
public class Activity2 implements Record {
    public static final int TAG = 8;
    public long id;
    public String name;
    public long startTime;
    public long duration;
    public String sessionId;
    public String refer;
    public long realtime;

    @Override
    public void write(DataWriter writer) throws IOException {
        // The TAG leads the encoded record; id and sessionId are not written, so the pack carries
        // only name, times, refer and realtime.
        writer.writeVarInt(TAG);
        writer.writeString(name);
        writer.writeLong(startTime);
        writer.writeLong(duration);
        writer.writeString(refer);
        writer.writeLong(realtime);
    }

    @Override
    public int size() {
        // Has to sum the same fields as write, with the same types, to stay equal to its output.
        return DataWriter.sizeOf(TAG) + DataWriter.sizeOf(name) + DataWriter.sizeOf(startTime)
                + DataWriter.sizeOf(duration) + DataWriter.sizeOf(refer) + DataWriter.sizeOf(realtime);
    }
}
