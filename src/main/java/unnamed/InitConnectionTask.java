/*
 * Posted by PushWorker.startWork so the connection is opened on the worker's handler thread.
 */
package unnamed;

final class InitConnectionTask implements Runnable {
    @Override
    public final void run() {
        PushWorker.instance.initConnection();
    }
}
