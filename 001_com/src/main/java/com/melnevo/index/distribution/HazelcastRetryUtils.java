package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.spi.exception.RetryableException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.function.RunnableWithException;

class HazelcastRetryUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final long INITIAL_DELAY_MILLIS = 100;

    private static final long MAX_DELAY_MILLIS = DateUtils.minutesToMilliseconds(1);

    /**
     * @see #runHazelCastOperationWithRetryAndResult(IFactory)
     */
    public static <X extends Exception> void runHazelCastOperationWithRetry(RunnableWithException<X> operation)
            throws X {
        // The runnable is adapted to a factory that returns null, so both variants share a single
        // retry loop.
        runHazelCastOperationWithRetryAndResult(() -> {
            operation.run();
            return null;
        });
    }

    /**
     * Runs an operation on the hazelcast cluster until there is no {@link RetryableException} thrown anymore. It will
     * exponentially increase the wait time between each retry until {@link #MAX_DELAY_MILLIS} is reached after which it
     * will further wait the maximum wait time between each retry. Log messages are generated for a number of cases to
     * alert administrators.
     */
    public static <T, X extends Exception> T runHazelCastOperationWithRetryAndResult(IFactory<T, X> operation)
            throws X {
        long delay = INITIAL_DELAY_MILLIS;
        // There is no retry limit: the loop ends only on success or on a non-retryable exception.
        while (true) {
            try {
                return operation.create();
            } catch (HazelcastException e) {
                Throwable cause = e.getCause();
                // Both the exception and its direct cause are checked, because a retryable failure
                // may arrive wrapped inside another exception.
                if (e instanceof RetryableException || cause instanceof RetryableException) {
                    delay = sleepLogAndAdjustDelay(delay, e);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * The info log fires only on the first retry and the error log on each retry at the cap. The
     * delays run 100, 200, 400 ms and so on up to 60000 ms, so the cap first applies after about
     * ten retries and errors are then logged once a minute.
     */
    private static long sleepLogAndAdjustDelay(long delay, Exception e) {
        if (delay == INITIAL_DELAY_MILLIS) {
            LOGGER.info("Had a retryable operation fail. Waiting for retry to work. "
                            + "Possible cause is cluster reconfiguration",
                    e);
        } else if (delay == MAX_DELAY_MILLIS) {
            LOGGER.error("Hanging in retryable operation. Still waiting for retry to work. "
                            + "Possible cause is cluster defunction.",
                    e);
        }
        ThreadUtils.sleep(delay);

        return Math.min(delay * 2, MAX_DELAY_MILLIS);
    }
}
