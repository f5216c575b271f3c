/*
 * Calls a callable until it succeeds, sleeping interval milliseconds between failed attempts and
 * rethrowing the last failure unchecked.
 */
package com.calnelor.purchaser.bizratelimiter.util;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;

public class RetryUtil {

    @SneakyThrows
    public static <T> T retry(int retryTimes, int interval, Callable<T> callback) {
        for (int i = 0; i < retryTimes; i++) {
            try {
                return callback.call();
            } catch (Exception ex) {
                // There is no sleep after the last attempt, and an interrupt during a sleep stops
                // retrying with a RuntimeException.
                if(i < retryTimes - 1) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    throw ex;
                }
            }
        }
        // Reached only when retryTimes is zero or negative, since the loop otherwise returns or
        // throws.
        throw new RuntimeException("RetryUtil retry failed");
    }

}
