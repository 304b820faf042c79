package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * from each start, runs the plug-in update check now and then every hour; the check itself asks once a day
 */
public final class Scheduler implements Runnable {
    private static final long INTERVAL = 3600000L;
    private static final Scheduler INSTANCE = new Scheduler();

    private Handler handler;

    public static Scheduler instance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("push_scheduler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void run() {
        UpdateChecker.checkUpdate();
        handler.postDelayed(this, INTERVAL);
    }
}
