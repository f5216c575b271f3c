/*
 * RocketMQ connection settings for the reservoir: name server endpoints and access credentials.
 */
package com.calnelor.purchaser.bizratelimiter.config;

import lombok.Data;

@Data
public class RmqConfig {

    /**
     * Name server address, e.g. 127.0.0.1:9876.
     */
    private String endpoints;

    private String accessKey;

    private String secretKey;
}
