/*
 * Lets PackSet serialize any stored row through write; Activity2, Event and ExceptionRecord each
 * begin their output with their own TAG varint.
 */
package com.obvivex.analyticssdk.storage;

import java.io.IOException;

/**
 * A stored row that is sent in a pack; size() is exactly the bytes write emits.
 */
public interface Record {
    void write(DataWriter writer) throws IOException;

    int size();
}
