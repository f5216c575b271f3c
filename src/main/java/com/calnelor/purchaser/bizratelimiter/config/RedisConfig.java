/*
 * Redis connection settings used by the reservoir: address, password and database index.
 */
package com.calnelor.purchaser.bizratelimiter.config;

import lombok.Data;

@Data
public class RedisConfig {

    /**
     * Redisson address, e.g. redis://127.0.0.1:6379.
     */
    private String address;

    private String password;

    private int database;
}
