/*
 * Maps the short unit codes used in rate-limit settings to interval units. fromCode resolves one
 * configured code, and scopeDesc lists every accepted code.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Interval unit of a rate limit, configured by its code; the constant names are Redisson's
 * RateIntervalUnit names, because RmqChannelPipeOut maps one onto the other by name.
 */
public enum TimeUnit {

    MILLISECONDS("ms"),

    SECONDS("s"),

    MINUTES("min"),

    HOURS("h"),

    DAYS("d");

    private final String code;

    TimeUnit(String code) {
        this.code = code;
    }

    /**
     * Returns null for an unknown code, null included.
     */
    public static TimeUnit fromCode(String code) {
        // Matching is exact and case-sensitive, so "S" or "sec" is unknown and yields null like
        // any other miss.
        return Arrays.stream(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }

    public static String scopeDesc() {
        // Joins the codes in declaration order, giving "ms,s,min,h,d"; ApplicationTest expects
        // that exact string in its error messages.
        return Arrays.stream(values()).map(t -> t.code).collect(Collectors.joining(","));
    }
}
