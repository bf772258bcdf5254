/*
 * The record is put in Reporter.queue at construction, before the task runs. run then inserts it,
 * and removes it from the queue in finally, so an insert that throws does not leave it queued.
 */
package com.obvivex.analyticssdk.storage;

/**
 * Inserts a record off the caller's thread; while it waits it stays in Reporter.queue, so
 * updateRecord leaves it alone.
 */
public class SubmitTask implements Runnable {
    private final Record record;

    public SubmitTask(Record record) {
        this.record = record;
        Reporter.queue.offer(record);
    }

    @Override
    public void run() {
        try {
            Reporter.database.insertRecord(record);
        } finally {
            Reporter.queue.remove(record);
        }
    }
}
