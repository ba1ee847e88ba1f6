/*
 * Runs all work on one thread from a single-thread ScheduledExecutorService, which is created in
 * the constructor and shared by every worker and by scheduleDirect. Each SingleWorker tracks its
 * tasks in its own CompositeDisposable, so disposing a worker cancels only what that worker
 * scheduled while the shared executor keeps running. Delays of zero or less are submitted
 * immediately, and positive delays are scheduled. A rejected submission is reported to
 * RxJavaPlugins.onError and answered with EmptyDisposable.
 */
package rxjava.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.EmptyDisposable;
import io.reactivex.rxjava3.internal.schedulers.RxThreadFactory;
import io.reactivex.rxjava3.internal.schedulers.ScheduledDirectTask;
import io.reactivex.rxjava3.internal.schedulers.ScheduledRunnable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.core.Scheduler;

public final class SingleScheduler extends Scheduler {

    public static final ScheduledExecutorService SHUTDOWN;
    static {
        SHUTDOWN = Executors.newScheduledThreadPool(0);
        SHUTDOWN.shutdown();
    }

    public final ThreadFactory threadFactory;

    public final AtomicReference<ScheduledExecutorService> executor;

    private static final String THREAD_NAME_PREFIX = "RxSingleScheduler";

    public static final RxThreadFactory DEFAULT_FACTORY;

    public static final class SingleWorker extends Scheduler.Worker {
        public final ScheduledExecutorService executor;

        public final CompositeDisposable tasks;

        public volatile boolean disposed;

        public SingleWorker(ScheduledExecutorService executor) {
            this.executor = executor;
            this.tasks = new CompositeDisposable();
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }

            // RxJavaPlugins.onSchedule lets a registered hook wrap the Runnable; with no hook set
            // it returns run unchanged.
            Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

            // Passing tasks as the parent lets the task remove itself from the composite when it
            // finishes or is disposed.
            ScheduledRunnable task = new ScheduledRunnable(decoratedRun, tasks);
            // Registered before submission, so a worker dispose can reach the task even before its
            // Future exists.
            tasks.add(task);
            try {
                Future<?> f;
                // Example: a delay of 0 or -5 ms runs as soon as the thread is free, while a delay
                // of 10 ms waits 10 ms first.
                if (delay <= 0) {
                    f = executor.submit((Callable<Object>)task);
                } else {
                    f = executor.schedule((Callable<Object>)task, delay, unit);
                }

                task.setFuture(f);

                return task;
            } catch (RejectedExecutionException ex) {
                // On rejection the whole worker is disposed, which cancels its other pending
                // tasks, and every later schedule call returns EmptyDisposable.
                dispose();
                RxJavaPlugins.onError(ex);
                return EmptyDisposable.INSTANCE;
            }
        }

        @Override
        public void dispose() {
            // A second dispose call finds disposed already true and does nothing.
            if (!disposed) {
                disposed = true;
                tasks.dispose();
            }
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }

    public SingleScheduler() {
        this(DEFAULT_FACTORY);
    }

    public SingleScheduler(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
        this.executor = new AtomicReference<ScheduledExecutorService>();
        this.executor.lazySet(createExecutor(threadFactory));
    }

    public static ScheduledExecutorService createExecutor(ThreadFactory threadFactory) {
        return SchedulerUtils.createScheduledExecutor(threadFactory);
    }

    @Override
    public Worker createWorker() {
        return new SingleWorker(executor.get());
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        // The true flag asks for the running thread to be interrupted if the task is cancelled.
        ScheduledDirectTask task = new ScheduledDirectTask(RxJavaPlugins.onSchedule(run), true);
        try {
            Future<?> f;
            if (delay <= 0) {
                f = executor.get().submit(task);
            } else {
                f = executor.get().schedule(task, delay, unit);
            }

            task.setFuture(f);

            return task;
        } catch (RejectedExecutionException ex) {
            RxJavaPlugins.onError(ex);
            return EmptyDisposable.INSTANCE;
        }
    }

    static {
        // Runs at class initialization, before any constructor can use DEFAULT_FACTORY; it clamps
        // rx3.single-priority into the thread priority range, so 15 becomes 10, 0 becomes 1, and
        // an absent property gives 5.
        int priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY,
                Integer.getInteger("rx3.single-priority", Thread.NORM_PRIORITY)));

        DEFAULT_FACTORY = new RxThreadFactory(THREAD_NAME_PREFIX, priority, true);
    }
}
