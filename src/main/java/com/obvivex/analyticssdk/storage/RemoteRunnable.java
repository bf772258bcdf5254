/*
 * Reads Reporter.remoteTask on every run, so a task set or replaced later is picked up, and
 * nothing happens while it is null.
 */
package com.obvivex.analyticssdk.storage;

/**
 * Runs the upload task given to Reporter.startRemote.
 */
public class RemoteRunnable implements Runnable {
    @Override
    public void run() {
        Runnable task = Reporter.remoteTask;
        if (task != null) {
            task.run();
        }
    }
}
