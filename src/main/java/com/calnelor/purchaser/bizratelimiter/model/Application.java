/*
 * Builds and owns one application's runtime: a single Redisson client, an ApplicationContext that
 * every channel shares, and the channels built from config. createInstance tries Redis first, and
 * a failure leaves the client null and the context in downgrade mode instead of stopping startup.
 * Callers find channels by code with loadChannel, push new rate limits through
 * reloadChannelConfig, and end with gracefullyShutdown, which closes all channels before the
 * shared client.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import com.calnelor.purchaser.bizratelimiter.config.ApplicationConfig;
import com.calnelor.purchaser.bizratelimiter.config.ChannelConfig;
import com.calnelor.purchaser.bizratelimiter.config.RateLimitConfig;
import com.calnelor.purchaser.bizratelimiter.config.RedisConfig;
import com.calnelor.purchaser.bizratelimiter.util.RetryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    private String code;

    private String name;

    private ApplicationContext context;

    private List<Channel> channels;

    /**
     * The client is created before the context because the downgrade flag comes from it, and
     * channels are built last since each one receives that same context.
     */
    static Application createInstance(ApplicationConfig config, String env) {

        Application application = new Application();

        RedissonClient redissonClient = createRedissonClient(config.getReservoir().getRedis());

        // downGrade is true exactly when createRedissonClient returned null.
        application.context = new ApplicationContext(env, config.getCode(), redissonClient == null, redissonClient);

        application.code = config.getCode();

        application.name = config.getName();

        // A null channel list becomes an empty list, so loadChannel then returns null for every
        // code.
        application.channels = Optional.ofNullable(config.getChannels())
                .map(t -> t.stream()
                        .map(m -> Channel.createInstance(m, config.getReservoir(), application.context))
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());

        return application;
    }

    private Application() {
    }

    /**
     * Linear scan returning the first channel whose code equals the argument, or null when none
     * matches; with duplicate codes the later channels are never found.
     */
    public Channel loadChannel(String code) {
        return channels.stream().filter(t -> t.getCode().equals(code)).findFirst().orElse(null);
    }

    /**
     * 重载配置
     *
     * 1. 令牌桶的配置
     * 2. 其他可扩展的配置
     *
     * @param channels
     */
    public void reloadChannelConfig(List<ChannelConfig> channels) {
        for (ChannelConfig channel : channels) {
            String channelCode = channel.getCode();
            List<RateLimitConfig> rateLimits = channel.getRateLimits();

            // A code with no channel, e.g. one added after startup, is passed over.
            Channel theChannel = this.loadChannel(channelCode);
            if (theChannel != null) {
                theChannel.reloadBizRateLimitConfig(rateLimits);
            }
        }
    }

    /**
     * 优雅关闭
     */
    @SneakyThrows
    public void gracefullyShutdown() {

        // Channels close before the client; through @SneakyThrows an IOException from one channel
        // propagates unchecked and skips the remaining channels and the client.
        for (Channel channel : channels) {
            channel.gracefullyShutdown();
        }

        // 降级时没有RedissonClient
        if (context.getRedissonClient() != null) {
            context.getRedissonClient().shutdown();
        }
    }

    /**
     * 创建RedisClient
     *
     * @param redisConfig
     * @return
     */
    private static RedissonClient createRedissonClient(RedisConfig redisConfig) {
        // Single-server mode with at least 12 idle connections and a 12000 ms connect timeout.
        Config config = new Config();
        config.useSingleServer().setAddress(redisConfig.getAddress())
                .setPassword(redisConfig.getPassword())
                .setDatabase(redisConfig.getDatabase())
                .setConnectionMinimumIdleSize(12)
                .setConnectTimeout(12000);

        //如果创建失败重试10次，否则降级
        try {
            return RetryUtil.retry(10, 0, () -> Redisson.create(config));
        } catch (Exception ex) {
            // Returning null rather than rethrowing lets startup finish, and createInstance turns
            // the null into downgrade mode.
            log.error("Redis could not be reached, the application starts in downgrade mode", ex);
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
