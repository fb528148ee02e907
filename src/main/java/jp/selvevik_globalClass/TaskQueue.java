/*
 * Wraps a main-looper Handler; tasks posted from any thread run in order on the UI thread.
 */
package jp.selvevik_globalClass;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks later on the UI thread.
 */
public class TaskQueue {

    public interface Task extends Runnable {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Task task) {
        handler.post(task);
    }
}
