/*
 * Outbound side of a channel: receive hands requests to the sender and errors to the consumer, and
 * reloadRateLimits swaps the limits in use. It is closed after the intake during channel shutdown.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import java.io.Closeable;
import java.util.List;
import java.util.function.Consumer;

public interface ChannelPipeOut extends Closeable {

    /**
     * 接收流出的业务请求，交给bizSender发送
     *
     * @param bizSender
     * @param consumer
     */
    void receive(BizSender bizSender, Consumer<Throwable> consumer);

    /**
     * 重载令牌桶配置
     * @param rateLimits
     */
    void reloadRateLimits(List<RateLimit> rateLimits);
}
