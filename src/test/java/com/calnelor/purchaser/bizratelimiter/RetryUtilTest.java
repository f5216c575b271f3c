/*
 * Checks RetryUtil.retry with a count of tries: it returns the first success, rethrows the last
 * failure once the tries are spent, and throws a generic failure for zero tries.
 */
package com.calnelor.purchaser.bizratelimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnelor.purchaser.bizratelimiter.util.RetryUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryUtilTest {

    @Test
    void retriesUntilSuccessOrTriesAreSpent() {
        AtomicInteger calls = new AtomicInteger();
        // Fails on calls 1 and 2 and succeeds on the third and last try.
        assertEquals("ok", RetryUtil.retry(3, 0, () -> {
            if (calls.incrementAndGet() < 3) {
                throw new IllegalStateException("try " + calls.get());
            }
            return "ok";
        }));

        IllegalStateException thrown = assertThrows(IllegalStateException.class,
                () -> RetryUtil.retry(2, 0, () -> {
                    throw new IllegalStateException("try " + calls.incrementAndGet());
                }));
        // calls stood at 3 after the first block, so the two tries make it 4 and 5, and "try 5" is
        // the exception rethrown.
        assertEquals("try 5", thrown.getMessage());

        // With zero tries the supplier is never called, and a plain RuntimeException is thrown
        // instead.
        RuntimeException none = assertThrows(RuntimeException.class, () -> RetryUtil.retry(0, 0, () -> "never"));
        assertEquals("RetryUtil retry failed", none.getMessage());
    }
}
