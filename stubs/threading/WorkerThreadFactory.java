package threading;

import java.util.concurrent.ThreadFactory;

/** Stand-in for a library's worker ThreadFactory: daemon worker threads. */
public class WorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "worker");
        thread.setDaemon(true);
        return thread;
    }
}
