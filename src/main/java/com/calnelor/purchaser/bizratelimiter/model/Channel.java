/*
 * One rate-limited business channel: requests enter through a RocketMQ intake pipe and leave
 * through an outbound pipe that holds the channel's rate limits and calls the registered
 * BizSender. Both pipes use one topic, built from the environment, the application code and the
 * channel code. A sender must be registered before sending. Any exception listener must be set
 * before register, because register passes the listener's current value to the outbound pipe. Rate
 * limits can be replaced at runtime, and both pipes are closed on shutdown.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import com.calnelor.purchaser.bizratelimiter.config.ChannelConfig;
import com.calnelor.purchaser.bizratelimiter.config.RateLimitConfig;
import com.calnelor.purchaser.bizratelimiter.config.ReservoirConfig;
import com.calnelor.purchaser.bizratelimiter.exception.BizRateLimiterException;
import com.calnelor.purchaser.bizratelimiter.model.impl.RmqChannelPipeIn;
import com.calnelor.purchaser.bizratelimiter.model.impl.RmqChannelPipeOut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class Channel {

    private String code;

    private String name;

    private List<RateLimit> rateLimits;

    private ApplicationContext context;

    /**
     * Non-null only after register; flowInRateLimit checks it to reject sends that come too early.
     */
    private BizSender bizSender;

    private ChannelPipeIn channelPipeIn;

    private ChannelPipeOut channelPipeOut;

    /**
     * Read only inside register, so a listener set afterwards never reaches the outbound pipe.
     */
    private Consumer<Throwable> exceptionConsumer;

    /**
     * code and context are set before calcTopic runs because the topic is built from both; a null
     * rate-limit list gives an empty list.
     */
    static Channel createInstance(ChannelConfig channelConfig, ReservoirConfig reservoirConfig, ApplicationContext context) {

        Channel channel = new Channel();

        channel.context = context;

        channel.code = channelConfig.getCode();

        channel.name = channelConfig.getName();

        channel.rateLimits = Optional.ofNullable(channelConfig.getRateLimits())
                .map(t -> t.stream()
                        .map(RateLimit::createInstance)
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());

        channel.channelPipeIn = RmqChannelPipeIn.createInstance(reservoirConfig.getRocketmq(), channel.calcTopic());

        channel.channelPipeOut = RmqChannelPipeOut.createInstance(reservoirConfig.getRocketmq(), context, channel.calcTopic(), channel.rateLimits);

        return channel;
    }

    public void register(BizSender bizSender) {
        this.bizSender = bizSender;

        channelPipeOut.receive(bizSender, exceptionConsumer);
    }

    /**
     * Throws before anything is sent when no sender is registered; otherwise the request goes to
     * the intake pipe.
     */
    public void flowInRateLimit(BizRequest request) {
        if (bizSender == null) {
            throw BizRateLimiterException.create("bizSender has not been registered");
        }

        //todo 改为构造方法传入
        channelPipeIn.send(request);
    }

    public void listenException(Consumer<Throwable> consumer) {
        this.exceptionConsumer = consumer;
    }

    /**
     * 重载配置，在线刷新令牌桶
     *
     * @param rateLimitConfigs
     */
    public void reloadBizRateLimitConfig(List<RateLimitConfig> rateLimitConfigs) {
        // A bad unit code throws from RateLimit.createInstance before the pipe is touched, so the
        // limits in use stay; null configs pass an empty list.
        List<RateLimit> newRateLimits = Optional.ofNullable(rateLimitConfigs)
                .map(t -> t.stream()
                        .map(RateLimit::createInstance)
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());

        //todo 要考虑同步问题
        channelPipeOut.reloadRateLimits(newRateLimits);
    }

    /**
     * 优雅关闭
     *
     * @throws IOException
     */
    public void gracefullyShutdown() throws IOException {
        //关闭ChannelPipeIn
        channelPipeIn.close();

        //关闭ChannelPipeOut
        channelPipeOut.close();
    }

    /**
     * e.g. env "prod", application "shop" and channel "pay" give topic "prod-shop-pay".
     */
    private String calcTopic() {
        return String.format("%s-%s-%s", context.getEnv(), context.getCode(), code);
    }


    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<RateLimit> getRateLimits() {
        return rateLimits;
    }
}
