package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * while its worker runs, ends the worker's idle wait every 270 s so that it sends a heartbeat
 */
final class KeepAliveTask implements Runnable {
    @Override
    public void run() {
        final PushWorker worker = PushWorker.instance;
        final Timer timer = new Timer("push_keep_alive", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (PushWorker.instance != worker || !worker.isAlive()) {
                    timer.cancel();
                } else {
                    PushWorker.keepAlive();
                }
            }
        }, 270000L, 270000L);
    }
}
