package tasks;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread after the current event (a click) has been handled. */
public class TaskRunner {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private TaskRunner() { }

    public static void execute(Runnable task) {
        handler.post(task);
    }
}
