/*
 * Passes every timer tick to one RemoteRunnable, which runs Reporter's current remote task.
 */
package com.obvivex.analyticssdk.storage;

import java.util.TimerTask;

/**
 * Reporter's timer runs the upload task with this.
 */
public class RemoteTimerTask extends TimerTask {
    private final Runnable runner = new RemoteRunnable();

    @Override
    public void run() {
        runner.run();
    }
}
