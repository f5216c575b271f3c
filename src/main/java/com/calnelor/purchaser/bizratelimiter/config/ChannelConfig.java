/*
 * Settings for one channel: its code, name and the rate limits applied together.
 */
package com.calnelor.purchaser.bizratelimiter.config;

import java.util.List;

import lombok.Data;

@Data
public class ChannelConfig {

    private String code;

    private String name;

    private List<RateLimitConfig> rateLimits;
}
