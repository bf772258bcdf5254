/*
 * Encodes pack fields into a growing byte buffer; each write method has a matching sizeOf, and the
 * records' size methods depend on that match.
 */
package com.obvivex.analyticssdk.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The pack encoding: ints and longs as unsigned base-128 varints (a negative int takes five
 * bytes), strings as their UTF-8 length then bytes (null as empty), records as their own fields
 * with nothing around them. sizeOf gives the exact bytes of each.
 */
public class DataWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeVarInt(int value) {
        // The mask keeps the 32 bits as unsigned, so -1 becomes 0xFFFFFFFF and takes five bytes
        // instead of ten.
        writeVarLong(value & 0xFFFFFFFFL);
    }

    public void writeInt(int value) {
        // Same encoding as writeVarInt; there is no fixed-width int.
        writeVarInt(value);
    }

    public void writeLong(long value) {
        // A negative long has its top bit set and takes ten bytes.
        writeVarLong(value);
    }

    private void writeVarLong(long value) {
        // Low 7 bits first, with the high bit marking that more follow. Example: 300 is written as
        // 0xAC then 0x02.
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    public void writeString(String value) {
        // The length counts UTF-8 bytes, not characters: "é" is written as 0x02 followed by two
        // bytes.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    public void writeRecord(Record record) throws IOException {
        record.write(this);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public static int sizeOf(int value) {
        return sizeOf(value & 0xFFFFFFFFL);
    }

    public static int sizeOf(long value) {
        // Counts the same 7-bit groups: 127 takes 1 byte, 128 takes 2, 16384 takes 3.
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }

    public static int sizeOf(String value) {
        int length = value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
        return sizeOf(length) + length;
    }
}
