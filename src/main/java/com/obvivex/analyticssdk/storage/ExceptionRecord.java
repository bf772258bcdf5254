/*
 * A crash row whose stack trace stays as stored bytes and is turned into text only when encoded.
 */
package com.obvivex.analyticssdk.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A crash: the stack trace as UTF-8 bytes, and a hash code of it.
 */
public class ExceptionRecord implements Record {
    public static final int TAG = 10;
    public long id;
    public long errorTime;
    public byte[] message;
    /**
     * BaseSdk sets 1 for each crash; it is written as a varint.
     */
    public int repeat;
    public String shashcode;

    private String text() {
        // A null message gives empty text, so write and size agree.
        return message == null ? "" : new String(message, StandardCharsets.UTF_8);
    }

    @Override
    public void write(DataWriter writer) throws IOException {
        writer.writeVarInt(TAG);
        writer.writeLong(errorTime);
        writer.writeString(text());
        writer.writeInt(repeat);
        writer.writeString(shashcode);
    }

    @Override
    public int size() {
        // Decodes the bytes again, so the text it measures is the text write emits.
        return DataWriter.sizeOf(TAG) + DataWriter.sizeOf(errorTime) + DataWriter.sizeOf(text())
                + DataWriter.sizeOf(repeat) + DataWriter.sizeOf(shashcode);
    }
}
