/*
 * Intake side of a channel, fed by Channel.flowInRateLimit and closed during shutdown.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import java.io.Closeable;

public interface ChannelPipeIn extends Closeable {

    void send(BizRequest bizRequest);
}
