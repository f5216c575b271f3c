/*
 * Checked token-bucket setting built from RateLimitConfig: the unit code is resolved to a TimeUnit
 * constant, and a text key is derived from all three values.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import com.calnelor.purchaser.bizratelimiter.config.RateLimitConfig;
import com.calnelor.purchaser.bizratelimiter.exception.BizRateLimiterException;

import lombok.Data;

@Data
public class RateLimit {

    static RateLimit createInstance(RateLimitConfig rateLimitConfig) {

        RateLimit rateLimit = new RateLimit();

        rateLimit.rate = rateLimitConfig.getRate();

        rateLimit.rateInterval = rateLimitConfig.getRateInterval();

        rateLimit.rateIntervalUnit = TimeUnit.fromCode(rateLimitConfig.getRateIntervalUnit());

        // fromCode gives null for an unknown code, so a bad code fails here with a message listing
        // TimeUnit.scopeDesc().
        if (rateLimit.rateIntervalUnit == null) {
            throw BizRateLimiterException.create(String.format("rateIntervalUnit is %s, not in (%s)", rateLimitConfig.getRateIntervalUnit(), TimeUnit.scopeDesc()));
        }

        return rateLimit;
    }

    /**
     * e.g. rate 10 and interval 2 give "10-2-" followed by the unit constant's name; equal
     * settings always give equal keys.
     */
    public String getRateLimitKey() {
        return String.format("%d-%d-%s", rate, rateInterval, rateIntervalUnit.name());
    }

    //rate/rateInterval, 补充令牌数量
    private long rate;

    private long rateInterval;

    private TimeUnit rateIntervalUnit;
}
