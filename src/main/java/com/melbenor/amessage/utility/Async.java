package com.melbenor.amessage.utility;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a public method of the context off the main thread and hands its value to another public
 * method of the context on the main thread.
 *
 * The background method takes (Object[] arguments); the result method takes (Object[] arguments,
 * Object result).
 */
public class Async<T> {

    /**
     * Threads shared by every Async object
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Handler of the main thread, whichever thread calls execute
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Context whose methods are called
     */
    private final T context;

    /**
     * Set by cancel: the result method is not called any more
     */
    private volatile boolean cancelled = false;

    public Async(final T context) {
        this.context = context;
    }

    /**
     * Runs method in the background, then resultMethod with its value on the main thread
     *
     * @param        method Name of the background method of the context
     * @param        resultMethod Name of the result method of the context
     * @param        arguments Arguments for both methods
     */
    public void execute(final String method, final String resultMethod, final Object[] arguments) {
        executor.execute(() -> {
            Object result = null;

            try {
                final Method background = context.getClass().getMethod(method, Object[].class);
                result = background.invoke(context, new Object[]{arguments});
            } catch (Throwable e) {
                Utility.setException(e);
            }

            final Object resultFinal = result;
            handler.post(() -> {
                if (cancelled) return;

                try {
                    final Method main = context.getClass().getMethod(resultMethod, Object[].class, Object.class);
                    main.invoke(context, arguments, resultFinal);
                } catch (Throwable e) {
                    Utility.setException(e);
                }
            });
        });
    }

    /**
     * The work already handed over still runs to its end; only its result is dropped
     *
     * @param        mayInterruptIfRunning Kept for the callers; the thread is never interrupted
     */
    public void cancel(final boolean mayInterruptIfRunning) {
        cancelled = true;
    }
}
