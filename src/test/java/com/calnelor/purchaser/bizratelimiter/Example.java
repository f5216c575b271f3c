/*
 * Starts the local reservoir and builds an application (env "example") whose channel c1 allows the
 * first argument's count of permits per second. It registers a sender that prints each body with
 * the milliseconds elapsed, then flows the remaining arguments one permit each. It waits until
 * every body has arrived, then shuts down the application before the reservoir.
 */
package com.calnelor.purchaser.bizratelimiter;

import com.calnelor.purchaser.bizratelimiter.model.Application;
import com.calnelor.purchaser.bizratelimiter.model.ApplicationProvider;
import com.calnelor.purchaser.bizratelimiter.model.BizRequest;
import com.calnelor.purchaser.bizratelimiter.model.Channel;

import java.util.concurrent.CountDownLatch;

/**
 * The example: arguments RATE BODY..., flows each BODY through one channel limited to RATE per
 * second and prints it, with the milliseconds since the start, as the sender receives it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        LocalReservoir.start();
        Application application = ApplicationProvider.getInstance(LocalReservoir.config(LocalReservoir.REDIS,
                LocalReservoir.rateLimit(Long.parseLong(args[0]), 1, "s")), "example").loadApplication();
        Channel channel = application.loadChannel("c1");
        // One count per body; with no bodies the latch starts at zero and await returns at once.
        CountDownLatch pending = new CountDownLatch(args.length - 1);
        long start = System.currentTimeMillis();
        // Attached before register, so sender failures during delivery are printed.
        channel.listenException(Throwable::printStackTrace);
        channel.register(request -> {
            System.out.printf("%5d ms  %s%n", System.currentTimeMillis() - start, request.getBody());
            pending.countDown();
        });
        for (int i = 1; i < args.length; i++) {
            channel.flowInRateLimit(BizRequest.builder().body(args[i]).bizQuantity(1).build());
        }
        // Blocks until the sender has printed every body, so shutdown cannot cut deliveries short.
        pending.await();
        application.gracefullyShutdown();
        LocalReservoir.shutdown();
    }
}
