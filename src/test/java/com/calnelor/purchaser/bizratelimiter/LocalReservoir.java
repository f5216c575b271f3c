/*
 * start brings up the name server first, then a broker that registers with it, both storing under
 * one temporary directory. config reads the endpoints that start set, so start must run before it.
 * shutdown stops the broker before the name server and then deletes the whole store.
 */
package com.calnelor.purchaser.bizratelimiter;

import com.calnelor.purchaser.bizratelimiter.config.ApplicationConfig;
import com.calnelor.purchaser.bizratelimiter.config.BizRateLimiterConfig;
import com.calnelor.purchaser.bizratelimiter.config.ChannelConfig;
import com.calnelor.purchaser.bizratelimiter.config.RateLimitConfig;
import com.calnelor.purchaser.bizratelimiter.config.RedisConfig;
import com.calnelor.purchaser.bizratelimiter.config.ReservoirConfig;
import com.calnelor.purchaser.bizratelimiter.config.RmqConfig;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Test side: the reservoir on this machine, a real RocketMQ name server and broker started in this
 * JVM on loopback ports with a temporary store, and Redis at REDIS; config builds the settings
 * that point at both.
 */
public class LocalReservoir {

    /**
     * Redis is not started here; a server must already be listening at this address.
     */
    public static final String REDIS = "redis://127.0.0.1:6379";

    private static NamesrvController namesrv;

    private static BrokerController broker;

    private static Path store;

    private static String endpoints;

    /**
     * synchronized because start and shutdown share the static servers and store path.
     */
    public static synchronized void start() throws Exception {
        // Without it the broker registers as version 0 and no topic gets a route.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, String.valueOf(MQVersion.CURRENT_VERSION));
        System.setProperty("rocketmq.client.rebalance.waitInterval", "1000");
        // Name server files, commit log and broker store all go under this directory, so one walk
        // in shutdown removes them all.
        store = Files.createTempDirectory("rocketmq");

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(store.resolve("kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(store.resolve("namesrv.properties").toString());
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setListenPort(freePort());
        namesrv = new NamesrvController(namesrvConfig, namesrvServer);
        namesrv.initialize();
        namesrv.start();
        // The broker below registers at this address, and config hands the same string to clients.
        endpoints = "127.0.0.1:" + namesrvServer.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("local");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(endpoints);
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(freePort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.toString());
        storeConfig.setStorePathCommitLog(store.resolve("commitlog").toString());
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        // The HA port also comes from freePort, so none of the three listeners uses a fixed port.
        storeConfig.setHaListenPort(freePort());
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();
    }

    public static synchronized void shutdown() throws Exception {
        // The broker stops first, while the name server it registered with is still up.
        broker.shutdown();
        namesrv.shutdown();
        // Reverse order visits files before their directories, because File.delete fails on a
        // non-empty directory; failed deletes are ignored.
        Files.walk(store).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    /**
     * Application "app" with channel "c1", limited by the given rate limits.
     */
    public static BizRateLimiterConfig config(String redisAddress, RateLimitConfig... rateLimits) {
        RmqConfig rmq = new RmqConfig();
        // Null if start has not run, since endpoints is set only there.
        rmq.setEndpoints(endpoints);
        rmq.setAccessKey("ak");
        rmq.setSecretKey("sk");
        RedisConfig redis = new RedisConfig();
        redis.setAddress(redisAddress);
        ReservoirConfig reservoir = new ReservoirConfig();
        reservoir.setRocketmq(rmq);
        reservoir.setRedis(redis);
        ChannelConfig channel = new ChannelConfig();
        channel.setCode("c1");
        channel.setName("Channel one");
        channel.setRateLimits(Arrays.asList(rateLimits));
        ApplicationConfig application = new ApplicationConfig();
        application.setCode("app");
        application.setName("App");
        application.setReservoir(reservoir);
        application.setChannels(Arrays.asList(channel));
        BizRateLimiterConfig config = new BizRateLimiterConfig();
        config.setApplication(application);
        return config;
    }

    /**
     * The unit string is stored unchecked; an unknown unit is only rejected when an application is
     * built or reloaded with it.
     */
    public static RateLimitConfig rateLimit(long rate, long rateInterval, String rateIntervalUnit) {
        RateLimitConfig rateLimit = new RateLimitConfig();
        rateLimit.setRate(rate);
        rateLimit.setRateInterval(rateInterval);
        rateLimit.setRateIntervalUnit(rateIntervalUnit);
        return rateLimit;
    }

    /**
     * Binding port 0 lets the operating system pick a free port. The socket is closed before
     * returning, so the port is free only at that moment and nothing listens on it afterwards.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
