/*
 * Drains a RocketMQ topic one message at a time and passes each request to a BizSender only after
 * every configured Redis rate limiter has granted permits for it. createInstance builds the
 * consumer, takes the RedissonClient from the application context and builds the limiters; receive
 * then registers an orderly listener and starts consuming. Limiters are stored in Redis under
 * topic-key names with an overall rate, so consumers that use the same name share one limit.
 * reloadRateLimits replaces the limiter list, which the listener reads on each message.
 */
package com.calnelor.purchaser.bizratelimiter.model.impl;

import com.alibaba.fastjson2.JSON;
import com.calnelor.purchaser.bizratelimiter.config.RmqConfig;
import com.calnelor.purchaser.bizratelimiter.exception.BizRateLimiterException;
import com.calnelor.purchaser.bizratelimiter.model.ApplicationContext;
import com.calnelor.purchaser.bizratelimiter.model.BizRequest;
import com.calnelor.purchaser.bizratelimiter.model.BizSender;
import com.calnelor.purchaser.bizratelimiter.model.ChannelPipeOut;
import com.calnelor.purchaser.bizratelimiter.model.RateLimit;
import com.calnelor.purchaser.bizratelimiter.util.RetryUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;

@Slf4j
public class RmqChannelPipeOut implements ChannelPipeOut {

    private DefaultMQPushConsumer consumer;

    private RedissonClient redissonClient;

    private List<RRateLimiter> rateLimiters;

    private String topic;

    public static RmqChannelPipeOut createInstance (RmqConfig rmqConfig, ApplicationContext applicationContext, String topic, List<RateLimit> rateLimits) {

        RmqChannelPipeOut pipe = new RmqChannelPipeOut();
        pipe.consumer = createConsumer(rmqConfig, topic);
        pipe.redissonClient = applicationContext.getRedissonClient();
        // The topic must be assigned before reloadRateLimits runs, because it is used to name the
        // limiters.
        pipe.topic = topic;
        pipe.reloadRateLimits(rateLimits);

        return pipe;

    }

    private static DefaultMQPushConsumer createConsumer(RmqConfig rmqConfig, String topic) {

        final AclClientRPCHook rpcHook = new AclClientRPCHook(new SessionCredentials(rmqConfig.getAccessKey(), rmqConfig.getSecretKey()));
        String groupName = topic + "-Consumer";
        // Construction and subscription are retried up to ten times with no pause, and the last
        // failure propagates.
        return RetryUtil.retry(10, 0, () -> {
            DefaultMQPushConsumer newConsumer = new DefaultMQPushConsumer(groupName, rpcHook, new AllocateMessageQueueAveragely());
            newConsumer.setNamesrvAddr(rmqConfig.getEndpoints());
            // Starting at the last offset applies to a group with no stored offset, so an existing
            // backlog is skipped on first start.
            newConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);

            newConsumer.subscribe(topic, "*");
            // One consume thread and batches of one mean the listener gets a single message per
            // call, in order, which msgs.get(0) relies on.
            newConsumer.setConsumeThreadMin(1);
            newConsumer.setConsumeThreadMax(1);
            newConsumer.setConsumeMessageBatchMaxSize(1);
            newConsumer.setPullBatchSize(3);
            // A message that keeps failing is suspended and redelivered up to 2000 times.
            newConsumer.setMaxReconsumeTimes(2000);
            return newConsumer;
        });
    }



    @Override
    @SneakyThrows
    public void receive(BizSender bizSender, Consumer<Throwable> exceptionConsumer){

        // A registered listener means receive has already run, so a repeated call neither
        // registers again nor restarts the consumer.
        if(consumer.getMessageListener() != null) {
            return;
        }
        consumer.registerMessageListener((List<MessageExt> msgs, ConsumeOrderlyContext context) -> {
            MessageExt msg = msgs.get(0);
            // The quantity comes from the user property that the producer side sets, not from the
            // body.
            long bizQuantity = Long.parseLong(msg.getProperties().get("bizQuantity"));
            try {
                // Block until every rate limiter grants the permits; a limiter that has
                // granted them is not asked again while a later one waits.
                Set<RRateLimiter> granted = new HashSet<>();
                boolean isPermitted;
                do {
                    isPermitted = rateLimiters.stream().allMatch(t -> {
                        if (granted.contains(t)) {
                            return true;
                        }
                        // The permit request is capped at the limiter's rate: a quantity of 500
                        // against a rate of 100 asks for 100, so a large request can still be
                        // granted.
                        long actualBizQuantity = Math.min(bizQuantity, t.getConfig().getRate().longValue());
                        // Each attempt waits up to one second. allMatch stops at the first limiter
                        // that refuses, and the loop starts another pass. With no limiters,
                        // allMatch is true at once and the message passes without throttling.
                        return t.tryAcquire(actualBizQuantity, 1, TimeUnit.SECONDS) && granted.add(t);
                    });

                } while(!isPermitted);
                BizRequest bizRequest = JSON.parseObject(msg.getBody(), BizRequest.class);
                bizSender.send(bizRequest);
            } catch (Throwable ex) {
                exceptionConsumer.accept(BizRateLimiterException.create("RocketMQ message consumer failed or rate limit failed", ex));
                // On any failure the handler is notified, the queue pauses for 200 ms and the same
                // message is redelivered, so order is kept.
                context.setSuspendCurrentQueueTimeMillis(200);
                return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
            }
            return ConsumeOrderlyStatus.SUCCESS;
        });
        consumer.start();

    }

    @Override
    public void reloadRateLimits(List<RateLimit> rateLimits) {
        // 降级时没有RedissonClient, so no limiter is built.
        this.rateLimiters = rateLimits.stream().filter(t -> redissonClient != null).map(t -> {
            RRateLimiter rateLimiter = redissonClient.getRateLimiter(String.format("%s-%s", this.topic, t.getRateLimitKey()));
            // trySetRate leaves a rate already stored in Redis under this name unchanged, so a
            // reload with a new rate for an existing key does not change that rate.
            rateLimiter.trySetRate(RateType.OVERALL, t.getRate(), t.getRateInterval(), RateIntervalUnit.valueOf(t.getRateIntervalUnit().name()));
            return rateLimiter;
        }).collect(Collectors.toList());
    }

    @Override
    public void close() {
        this.consumer.shutdown();
    }
}
