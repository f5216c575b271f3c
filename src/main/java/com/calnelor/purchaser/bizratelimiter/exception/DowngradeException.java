/*
 * Limiter exception subtype for downgrade failures, built through create because its constructor
 * is package-private.
 */
package com.calnelor.purchaser.bizratelimiter.exception;

public class DowngradeException extends BizRateLimiterException {

    DowngradeException(String message, Throwable cause) {
        super(message, cause);
    }

    public static DowngradeException create(String message, Throwable throwable) {
        return new DowngradeException(message, throwable);
    }
}
