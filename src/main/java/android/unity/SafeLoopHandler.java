/*
 * Runs one Runnable repeatedly on a Looper's thread until stopped. run and stop share mThreadId as
 * a generation counter.
 */
package android.unity;

import android.os.Handler;
import android.os.Looper;

public class SafeLoopHandler implements Runnable {
    protected Handler mHandler = null;
    protected Runnable mRunnable = null;
    protected volatile int mThreadId = -1;

    public SafeLoopHandler(Looper looper) {
        mHandler = new Handler(looper);
    }
    public boolean post(Runnable runnable) {
        mRunnable = runnable;
        return mHandler.post(this);
    }
    public void run() {
        // Loops until stop() or a later run() changes mThreadId.
        final int tId = ++mThreadId;
        while (tId == mThreadId) {
            mRunnable.run();
        }
    }

    public void stop() {
        mHandler.removeCallbacks(this);
        // If the loop started with 0, going from 0 to 1 ends it once the current iteration
        // returns.
        ++mThreadId;
    }
}
