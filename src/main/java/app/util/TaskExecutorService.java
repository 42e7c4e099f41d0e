package app.util;

import java.util.concurrent.ExecutorService;

/**
 * ExecutorService type with no additional members.
 */
public interface TaskExecutorService extends ExecutorService {
}
