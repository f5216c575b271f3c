/*
 * Storage settings: RocketMQ settings for every channel's pipes and Redis settings for the one
 * shared client.
 */
package com.calnelor.purchaser.bizratelimiter.config;

import lombok.Data;

@Data
public class ReservoirConfig {

    private RmqConfig rocketmq;

    private RedisConfig redis;
}
