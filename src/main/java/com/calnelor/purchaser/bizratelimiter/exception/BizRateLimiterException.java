/*
 * Unchecked exception for limiter failures, built only through the static create factories.
 */
package com.calnelor.purchaser.bizratelimiter.exception;

public class BizRateLimiterException extends RuntimeException {

    public static BizRateLimiterException create(String message, Throwable cause) {
        return new BizRateLimiterException(message, cause);
    }

    public static BizRateLimiterException create(String message) {
        return new BizRateLimiterException(message, null);
    }

    /**
     * Package-private, so code outside this package creates instances only via create; the
     * one-argument create passes a null cause.
     */
    BizRateLimiterException(String message, Throwable cause) {
        super(message, cause);
    }
}
