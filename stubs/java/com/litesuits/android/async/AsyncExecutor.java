// Stand-in for the litesuits async executor (not served by any registry): runs a Worker on a
// thread pool and hands its result to the main thread.
package com.litesuits.android.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class AsyncExecutor {
    private static final ExecutorService DEFAULT_POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final ExecutorService threadPool;

    public AsyncExecutor(ExecutorService threadPool) {
        this.threadPool = threadPool == null ? DEFAULT_POOL : threadPool;
    }

    public <T> FutureTask<T> execute(final Worker<T> worker) {
        FutureTask<T> task = new FutureTask<T>(() -> {
            final T result = worker.doInBackground();
            MAIN.post(() -> worker.onPostExecute(result));
            return result;
        }) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                worker.abort();
                return super.cancel(mayInterruptIfRunning);
            }
        };
        threadPool.execute(task);
        return task;
    }

    public static abstract class Worker<T> {
        public abstract T doInBackground();

        public void onPostExecute(T result) {
        }

        public void abort() {
        }
    }
}
