/*
 * Runs work on the calling thread instead of a pool. scheduleDirect runs a task at once, sleeping
 * first for any delay. Each TrampolineWorker keeps a priority queue ordered by due time and then
 * by submission number, so a task scheduled from inside a running task waits its turn instead of
 * nesting. Delayed worker tasks are wrapped so that they sleep on the draining thread until they
 * are due. Disposing a worker makes pending tasks skip their work, and the queue is cleared on the
 * next pass of the drain loop.
 */
package rxjava.scheduler;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.EmptyDisposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.core.Scheduler;

public final class TrampolineScheduler extends Scheduler {
    /**
     * Shared instance; each createWorker call still returns a fresh worker with its own queue and
     * counters.
     */
    public static final TrampolineScheduler INSTANCE = new TrampolineScheduler();

    public static TrampolineScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    public Worker createWorker() {
        return new TrampolineWorker();
    }

    @Override
    public Disposable scheduleDirect(Runnable run) {
        RxJavaPlugins.onSchedule(run).run();
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        try {
            // Blocks the caller for the full delay; for example, 200 ms stalls this thread for 200
            // ms. An interrupt skips the task and restores the thread's interrupt flag.
            unit.sleep(delay);
            RxJavaPlugins.onSchedule(run).run();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(ex);
        }
        return EmptyDisposable.INSTANCE;
    }

    public static final class TrampolineWorker extends Worker {
        public final PriorityBlockingQueue<TimedRunnable> queue;

        public final AtomicInteger wip;

        /**
         * Incremented on each enqueue, so every task gets a unique tie-breaker for equal
         * execTimes.
         */
        public final AtomicInteger counter = new AtomicInteger();

        public volatile boolean disposed;

        public TrampolineWorker() {
            queue = new PriorityBlockingQueue<TimedRunnable>();
            wip = new AtomicInteger();
        }

        @Override
        public Disposable schedule(Runnable actual, long delay, TimeUnit unit) {
            // Absolute due time in ms; for example, now 1000 plus a delay of 2 seconds gives 3000.
            long execTime = now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);

            return enqueue(new SleepingRunnable(actual, this, execTime), execTime);
        }

        public Disposable enqueue(Runnable actual, long execTime) {
            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }

            // Enqueued before the wip check, so a thread that is already draining will find this
            // task in its loop.
            final TimedRunnable timedRunnable = new TimedRunnable(actual, execTime, counter.incrementAndGet());
            queue.add(timedRunnable);

            // The first caller drains the queue on its own thread; later callers only enqueue.
            if (wip.getAndIncrement() == 0) {
                int missed = 1;
                for (;;) {
                    if (disposed) {
                        queue.clear();
                        return EmptyDisposable.INSTANCE;
                    }

                    TimedRunnable polled = queue.poll();
                    if (polled == null) {
                        // When the queue is empty, subtract the calls already accounted for; a
                        // nonzero result means others enqueued meanwhile. Example: wip 3 with
                        // missed 1 leaves 2, and the next empty poll subtracts 2 to reach 0 and
                        // returns.
                        missed = wip.addAndGet(-missed);
                        if (missed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                        continue;
                    }

                    // A task cancelled through RemoveTask can still be polled if the removal raced
                    // with the poll; this flag makes it skip.
                    if (!polled.disposed) {
                        polled.run.run();
                    }
                }
            }

            // Only calls that did not drain reach this line; the returned disposable marks the
            // task disposed and removes it from the queue.
            return Disposable.fromRunnable(new RemoveTask(timedRunnable));
        }

        @Override
        public void dispose() {
            // Only sets the flag; the queue is emptied by a draining loop that sees it.
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        public final class RemoveTask implements Runnable {
            public final TimedRunnable timedRunnable;

            public RemoveTask(TimedRunnable timedRunnable) {
                this.timedRunnable = timedRunnable;
            }

            @Override
            public void run() {
                timedRunnable.disposed = true;
                queue.remove(timedRunnable);
            }
        }

    }

    public static final class SleepingRunnable implements Runnable {

        public final Runnable delegate;
        public final TrampolineWorker worker;
        public final long execTime;

        public SleepingRunnable(Runnable delegate, TrampolineWorker worker, long execTime) {
            this.delegate = delegate;
            this.worker = worker;
            this.execTime = execTime;
        }

        @Override
        public void run() {
            if (!worker.disposed) {

                long t = worker.now(TimeUnit.MILLISECONDS);
                // Sleeps for the remaining gap; for example, a task due at 3000 seen at 2400
                // sleeps 600 ms, while a due time already past runs at once.
                if (execTime > t) {
                    try {
                        Thread.sleep(execTime - t);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        RxJavaPlugins.onError(ex);
                        return;
                    }
                }

                // Checked again because the worker may have been disposed during the sleep.
                if (!worker.disposed) {
                    delegate.run();
                }
            }
        }
    }

    public static final class TimedRunnable implements Comparable<TimedRunnable> {

        public final Runnable run;

        public final long execTime;
        public final int count;

        public volatile boolean disposed;

        public TimedRunnable(Runnable run, Long execTime, int count) {
            this.run = run;
            this.execTime = execTime;
            this.count = count;
        }

        @Override
        public int compareTo(TimedRunnable o) {
            int timeCompare = Long.compare(execTime, o.execTime);
            if (timeCompare == 0) {
                // if both TimedRunnable have the same time use the submission order
                return Integer.compare(count, o.count);
            }
            // if both TimedRunnable have different times use time comparison
            return timeCompare;
        }
    }

}
