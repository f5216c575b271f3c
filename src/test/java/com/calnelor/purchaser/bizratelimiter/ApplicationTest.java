/*
 * End-to-end tests of the rate limiter against the local reservoir. Each test builds an
 * application through ApplicationProvider with a fresh env, takes channel c1, and records what the
 * registered sender receives. It then asserts on counts, contents and arrival times. The reservoir
 * starts once for the class and stops after all tests. After each test the application shuts down
 * and the provider is cleared, so the next getInstance builds anew instead of returning the cached
 * instance. Delivery is asynchronous, so tests poll with awaitReceived instead of asserting right
 * after flowInRateLimit.
 */
package com.calnelor.purchaser.bizratelimiter;

import static com.calnelor.purchaser.bizratelimiter.LocalReservoir.REDIS;
import static com.calnelor.purchaser.bizratelimiter.LocalReservoir.config;
import static com.calnelor.purchaser.bizratelimiter.LocalReservoir.rateLimit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.purchaser.bizratelimiter.config.BizRateLimiterConfig;
import com.calnelor.purchaser.bizratelimiter.config.ChannelConfig;
import com.calnelor.purchaser.bizratelimiter.exception.BizRateLimiterException;
import com.calnelor.purchaser.bizratelimiter.model.Application;
import com.calnelor.purchaser.bizratelimiter.model.ApplicationProvider;
import com.calnelor.purchaser.bizratelimiter.model.BizRequest;
import com.calnelor.purchaser.bizratelimiter.model.Channel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

class ApplicationTest {

    /**
     * Exceptions handed to the channel's listener. This and the maps below are filled by delivery
     * callbacks while the test thread reads them, hence concurrent collections.
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();

    /**
     * Keyed by body, so a body delivered twice counts once; every test uses distinct bodies.
     */
    private final Map<String, BizRequest> received = new ConcurrentHashMap<>();

    /**
     * Wall-clock arrival time per body, read by the spread checks.
     */
    private final Map<String, Long> arrivals = new ConcurrentHashMap<>();

    private Application application;

    /**
     * Also the prefix of the Redis limiter keys, which reloadsRateLimitsOnline reads back.
     */
    private String env;

    @BeforeAll
    static void startReservoir() throws Exception {
        LocalReservoir.start();
    }

    @AfterAll
    static void stopReservoir() throws Exception {
        LocalReservoir.shutdown();
    }

    @AfterEach
    void shutdown() {
        // Null when a test has already shut the application down itself.
        if (application != null) {
            application.gracefullyShutdown();
        }
        // Without this, the next test's getInstance would return this shut-down application, as
        // buildsOnceAndLooksUpChannels shows.
        ApplicationProvider.clear();
    }

    /**
     * Each test gets its own env, so topics and limiter keys never collide.
     */
    private Channel start(BizRateLimiterConfig config) {
        env = "t" + System.nanoTime();
        application = ApplicationProvider.getInstance(config, env).loadApplication();
        Channel channel = application.loadChannel("c1");
        // The listener is attached before any request flows, so errors from the first delivery are
        // captured.
        channel.listenException(errors::add);
        return channel;
    }

    private void record(BizRequest request) {
        // The arrival is stored before the request, so a body visible in received always has its
        // arrival already recorded.
        arrivals.put(request.getBody(), System.currentTimeMillis());
        received.put(request.getBody(), request);
    }

    private static BizRequest request(String body, long bizQuantity) {
        return BizRequest.builder().body(body).bizQuantity(bizQuantity)
                .attrs(Collections.singletonMap("attr", body))
                .properties(Collections.singletonMap("source", "test")).build();
    }

    private void awaitReceived(int count) throws InterruptedException {
        // Polls every 50 ms for up to 60 s. The assertion compares exact counts, so an extra
        // delivery present at that moment also fails. The message lists the bodies received and
        // the number of errors.
        long deadline = System.currentTimeMillis() + 60_000;
        while (received.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(count, received.size(), "received " + received.keySet() + " after " + errors.size() + " errors");
    }

    @Test
    void deliversEveryRequestPacedByTheRate() throws Exception {
        Channel channel = start(config(REDIS, rateLimit(2, 1, "s")));
        channel.register(this::record);
        for (int i = 0; i < 6; i++) {
            // The last asks for more permits than the rate; it is capped at the rate.
            channel.flowInRateLimit(request("b" + i, i == 5 ? 5 : 1));
        }
        awaitReceived(6);
        for (int i = 0; i < 6; i++) {
            BizRequest request = received.get("b" + i);
            // The full quantity reaches the sender, even for b5, whose permits were capped.
            assertEquals(i == 5 ? 5 : 1, request.getBizQuantity());
            assertEquals(Collections.singletonMap("attr", "b" + i), request.getAttrs());
            assertEquals(Collections.singletonMap("source", "test"), request.getProperties());
        }
        // At two permits a second, six requests taking seven permits cannot all pass in one
        // window: two go at once and the rest wait for later windows. First to last therefore
        // spans seconds, and 1500 ms leaves margin.
        long first = Collections.min(arrivals.values());
        long last = Collections.max(arrivals.values());
        assertTrue(last - first >= 1500, "spread " + (last - first) + " ms");
    }

    @Test
    void keepsEarlierPermitsWhileALaterLimiterWaits() throws Exception {
        // "b" takes the first limiter's last permit for 8 s, then waits 2 s for the second one.
        Channel channel = start(config(REDIS, rateLimit(2, 8, "s"), rateLimit(1, 2, "s")));
        channel.register(this::record);
        channel.flowInRateLimit(request("a", 1));
        channel.flowInRateLimit(request("b", 1));
        awaitReceived(2);
        // Math.abs because the order of a and b is not fixed. b should wait about 2 s for the
        // second limiter; a spread near 8 s would mean its first-limiter permit was lost during
        // that wait.
        long spread = Math.abs(arrivals.get("b") - arrivals.get("a"));
        assertTrue(spread < 5000, "spread " + spread + " ms");
    }

    @Test
    void buildsOnceAndLooksUpChannels() {
        BizRateLimiterConfig config = config(REDIS);
        ChannelConfig second = new ChannelConfig();
        second.setCode("c2");
        // c2 has only a code, yet the application builds and looks it up, so a channel needs no
        // name or rate limits.
        config.getApplication().setChannels(Arrays.asList(config.getApplication().getChannels().get(0), second));
        Channel channel = start(config);
        assertEquals("Channel one", channel.getName());
        assertEquals("c2", application.loadChannel("c2").getCode());
        assertNull(application.loadChannel("c3"));
        // A second getInstance with an empty config and another env still returns the built
        // application; settings passed after the first build are ignored until clear.
        assertSame(application, ApplicationProvider.getInstance(new BizRateLimiterConfig(), "other").loadApplication());

        Application first = application;
        first.gracefullyShutdown();
        ApplicationProvider.clear();
        // After shutdown and clear, the provider builds a new application.
        start(config(REDIS));
        assertNotSame(first, application);
    }

    @Test
    void refusesRequestsBeforeRegister() throws Exception {
        Channel channel = start(config(REDIS));
        // Refused synchronously: the early request is neither queued nor delivered later, which
        // the 1 s wait after "late" confirms.
        BizRateLimiterException ex = assertThrows(BizRateLimiterException.class, () -> channel.flowInRateLimit(request("early", 1)));
        assertEquals("bizSender has not been registered", ex.getMessage());

        channel.register(this::record);
        channel.flowInRateLimit(request("late", 1));
        awaitReceived(1);
        Thread.sleep(1000);
        assertEquals(Collections.singleton("late"), received.keySet());
    }

    @Test
    void redeliversWhatTheSenderFailed() throws Exception {
        // Ten per second, so the redelivery is not held back by the limiter.
        Channel channel = start(config(REDIS, rateLimit(10, 1, "s")));
        RuntimeException failure = new IllegalStateException("sender down");
        AtomicInteger calls = new AtomicInteger();
        channel.register(request -> {
            if (calls.incrementAndGet() == 1) {
                throw failure;
            }
            record(request);
        });
        channel.flowInRateLimit(request("again", 1));
        awaitReceived(1);
        // Exactly two calls: the failed delivery was retried once and then succeeded.
        assertEquals(2, calls.get());
        // The sender's exception reaches the listener wrapped in BizRateLimiterException, with the
        // original as its cause.
        assertInstanceOf(BizRateLimiterException.class, errors.get(0));
        assertSame(failure, errors.get(0).getCause());
    }

    @Test
    void reloadsRateLimitsOnline() throws Exception {
        // One permit a minute, which "a" uses up.
        Channel channel = start(config(REDIS, rateLimit(1, 1, "min")));
        channel.register(this::record);
        channel.flowInRateLimit(request("a", 1));
        awaitReceived(1);

        // The old limiter has no permit left for a minute; the new one lets two through and holds
        // the third.
        ChannelConfig reload = config(REDIS).getApplication().getChannels().get(0);
        reload.setRateLimits(Arrays.asList(rateLimit(2, 1, "min")));
        // A channel added to the settings after startup has nothing to reload and is passed over.
        ChannelConfig added = config(REDIS, rateLimit(5, 1, "s")).getApplication().getChannels().get(0);
        added.setCode("added");
        application.reloadChannelConfig(Arrays.asList(added, reload));
        Config redis = new Config();
        redis.useSingleServer().setAddress(REDIS);
        RedissonClient client = Redisson.create(redis);
        try {
            // Limiter keys follow env-appCode-channelCode-rate-interval-UNIT, for example
            // t123-app-c1-2-1-MINUTES. A stored rate of 2 shows the reload wrote the new limiter.
            // The separate client is shut down whether or not the check passes.
            assertEquals(2L, client.getRateLimiter(env + "-app-c1-2-1-MINUTES").getConfig().getRate());
        } finally {
            client.shutdown();
        }
        for (String body : new String[] {"b", "c", "d"}) {
            channel.flowInRateLimit(request(body, 1));
        }
        // The count of 3 includes "a" from before the reload. It is still 3 after another 2 s, so
        // "d" stays held.
        awaitReceived(3);
        Thread.sleep(2000);
        assertEquals(3, received.size());

        // Clearing the rate limits releases the held "d", bringing the count to four.
        reload.setRateLimits(null);
        application.reloadChannelConfig(Arrays.asList(reload));
        awaitReceived(4);
    }

    @Test
    void refusesAnUnknownIntervalUnit() {
        // A misspelt unit and a missing one are both rejected while the application is built, and
        // the message lists the accepted codes.
        for (String unit : new String[] {"sec", null}) {
            BizRateLimiterException ex = assertThrows(BizRateLimiterException.class,
                    () -> start(config(REDIS, rateLimit(1, 1, unit))));
            assertTrue(ex.getMessage().contains("ms,s,min,h,d"), ex.getMessage());
        }
        // A failed build leaves no instance behind, so the next getInstance builds again.
        start(config(REDIS));
        ChannelConfig reload = config(REDIS).getApplication().getChannels().get(0);
        // A reload validates units the same way and throws to the caller.
        reload.setRateLimits(Arrays.asList(rateLimit(1, 1, "sec")));
        BizRateLimiterException ex = assertThrows(BizRateLimiterException.class,
                () -> application.reloadChannelConfig(Arrays.asList(reload)));
        assertTrue(ex.getMessage().contains("ms,s,min,h,d"), ex.getMessage());
    }

    @Test
    void refusesRequestsAfterShutdown() {
        Channel channel = start(config(REDIS));
        channel.register(this::record);
        application.gracefullyShutdown();
        // Cleared so @AfterEach does not shut the application down a second time.
        application = null;
        assertThrows(BizRateLimiterException.class, () -> channel.flowInRateLimit(request("late", 1)));
    }

    @Test
    void startsInDowngradeModeWithoutRedis() throws Exception {
        // freePort returns a port nothing listens on, so Redis is unreachable. At one permit a
        // minute, three requests would need over two minutes, yet all arrive within
        // awaitReceived's 60 s. Without Redis, requests pass without the limiter's pacing.
        Channel channel = start(config("redis://127.0.0.1:" + LocalReservoir.freePort(), rateLimit(1, 1, "min")));
        channel.register(this::record);
        for (String body : new String[] {"a", "b", "c"}) {
            channel.flowInRateLimit(request(body, 1));
        }
        awaitReceived(3);
    }
}
