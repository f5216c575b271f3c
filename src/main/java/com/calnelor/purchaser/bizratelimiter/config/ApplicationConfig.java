/*
 * Settings for one application: its code, name, reservoir connections and limited channels.
 */
package com.calnelor.purchaser.bizratelimiter.config;

import java.util.List;

import lombok.Data;

@Data
public class ApplicationConfig {

    private String code;

    private String name;

    private ReservoirConfig reservoir;

    private List<ChannelConfig> channels;
}
