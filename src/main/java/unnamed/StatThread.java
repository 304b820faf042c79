/*
 * Daemon thread that adds a statistics entry to StatStore at start and again after each hour's
 * sleep.
 */
package unnamed;

import android.content.Context;

/**
 * records a statistics entry now and every hour until halted
 */
public final class StatThread extends Thread {
    private static final long INTERVAL = 3600000L;

    private final Context context;
    private volatile boolean halted;

    public StatThread(Context context) {
        super("push_statistics");
        this.context = context;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!halted) {
            LogEntry entry = new LogEntry();
            entry.time = System.currentTimeMillis();
            // Stores the NetworkType ordinal, 0 to 2, so reordering that enum changes what gets
            // recorded.
            entry.networkType = NetworkUtils.getNetworkType(context).ordinal();
            entry.connected = PushWorker.isRunning();
            StatStore.add(context, entry);
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread at once, even without halt.
                return;
            }
        }
    }

    public void halt() {
        halted = true;
        // The interrupt cuts the hour-long sleep short; the flag also covers a halt that arrives
        // while an entry is being written.
        interrupt();
    }
}
