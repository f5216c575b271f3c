/*
 * Top-level limiter settings; ApplicationProvider passes the application part to
 * Application.createInstance.
 */
package com.calnelor.purchaser.bizratelimiter.config;

import lombok.Data;

@Data
public class BizRateLimiterConfig {
    private ApplicationConfig application;
}
