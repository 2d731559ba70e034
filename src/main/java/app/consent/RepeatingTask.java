/*
 * Runnable base class whose run clears the volatile stop flag and calls doWork; because the loop
 * calls stop() after each pass, doWork runs once per run call.
 */
package app.consent;

public abstract class RepeatingTask implements Runnable {
    private volatile boolean stopRequested = false;

    public abstract void doWork();

    private void setStopRequested(boolean requested) {
        if (stopRequested != requested) {
            stopRequested = requested;
        }
    }

    public void stop() {
        setStopRequested(true);
    }

    @Override
    public void run() {
        setStopRequested(false);
        while (!stopRequested) {
            doWork();
            stop();
        }
    }
}
