package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Future that accepts a Runnable to be run with a given Executor.
 */
public interface ExecutableFuture extends Future {

    /**
     * Register a Runnable and the Executor to run it with.
     */
    void execute(Runnable task, Executor exec);
}
