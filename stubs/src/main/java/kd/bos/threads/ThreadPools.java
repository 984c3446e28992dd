/* Stand-in for the platform's ThreadPools: real thread pools of daemon threads; the host can
   wait until every pool made here has run all it was given (awaitIdle). */
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    private static final List<Pool> POOLS = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        Pool pool = new Pool(name, core, max);
        POOLS.add(pool);
        return pool;
    }

    /** Host side: waits (at most 10 s) until no pool has a task queued or running. */
    public static void awaitIdle() {
        long end = System.currentTimeMillis() + 10_000L;
        while (POOLS.stream().anyMatch(p -> p.pending.get() > 0) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static final class Pool extends ThreadPoolExecutor {

        private final AtomicInteger pending = new AtomicInteger();

        Pool(String name, int core, int max) {
            super(core, max, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, name);
                thread.setDaemon(true);
                return thread;
            });
        }

        @Override
        public void execute(Runnable task) {
            pending.incrementAndGet();
            try {
                super.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        pending.decrementAndGet();
                    }
                });
            } catch (RejectedExecutionException e) {
                pending.decrementAndGet();
                throw e;
            }
        }
    }
}
