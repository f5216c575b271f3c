/*
 * One token-bucket setting: rate tokens per rateInterval, with the unit as a text code that
 * RateLimit.createInstance checks.
 */
package com.calnelor.purchaser.bizratelimiter.config;

import lombok.Data;

@Data
public class RateLimitConfig {


    private long rate;

    private long rateInterval;

    private String rateIntervalUnit;
}
