/*
 * Publishes business requests to a RocketMQ topic through a producer that createInstance builds
 * and starts once per instance. Each request goes out as a JSON body, with its quantity copied
 * into the bizQuantity user property that the consuming side reads to size its rate-limit permits.
 * Every send failure reaches the caller as a BizRateLimiterException, and close shuts the producer
 * down.
 */
package com.calnelor.purchaser.bizratelimiter.model.impl;

import com.alibaba.fastjson2.JSON;
import com.calnelor.purchaser.bizratelimiter.config.RmqConfig;
import com.calnelor.purchaser.bizratelimiter.exception.BizRateLimiterException;
import com.calnelor.purchaser.bizratelimiter.exception.DowngradeException;
import com.calnelor.purchaser.bizratelimiter.model.BizRequest;
import com.calnelor.purchaser.bizratelimiter.model.ChannelPipeIn;
import com.calnelor.purchaser.bizratelimiter.util.RetryUtil;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;

@Slf4j
public class RmqChannelPipeIn implements ChannelPipeIn {

    /**
     * RocketMQ producer.
     */
    private DefaultMQProducer producer;

    /**
     * Topic.
     */
    private String topic;

    /**
     * Both the topic and a started producer must be in place before send runs, and this factory
     * sets both.
     */
    public static RmqChannelPipeIn createInstance (RmqConfig rmqConfig, String topic) {

        RmqChannelPipeIn pipe = new RmqChannelPipeIn();
        pipe.topic = topic;
        log.info(String.format("准备创建Producer[%s]", topic));
        pipe.producer = createProducer(rmqConfig, topic);
        log.info(String.format("创建Producer[%s]完毕", topic));
        return pipe;

    }

    @SneakyThrows
    private static DefaultMQProducer createProducer(RmqConfig rmqConfig, String topic) {

        final AclClientRPCHook rpcHook = new AclClientRPCHook(new SessionCredentials(rmqConfig.getAccessKey(), rmqConfig.getSecretKey()));
        // The producer group is derived from the topic, so topic orders uses group
        // orders-Producer.
        String groupName = topic + "-Producer";
        // Only construction and configuration are retried, up to five attempts with no pause;
        // start runs once afterwards, and SneakyThrows rethrows its failure unchecked.
        DefaultMQProducer producer = RetryUtil.retry(5, 0, () -> {
            DefaultMQProducer newProducer = new DefaultMQProducer(groupName, rpcHook);
            // 24 * 1024 * 1024 allows bodies of up to 25165824 bytes; the send timeout below is
            // 60000 ms.
            newProducer.setMaxMessageSize(24 * 1024 * 1024);
            newProducer.setNamesrvAddr(rmqConfig.getEndpoints());
            newProducer.setSendMsgTimeout(60000);
            return newProducer;
        });
        producer.start();
        return producer;
    }

    @Override
    @SneakyThrows
    public void send(BizRequest bizRequest) throws DowngradeException {

        final Message message = new Message();
        message.setTopic(topic);
        message.putUserProperty("bizQuantity", String.valueOf(bizRequest.getBizQuantity()));
        message.setBody(JSON.toJSONBytes(bizRequest));
        try {
            SendResult sendResult = producer.send(message);
            // A returned status other than SEND_OK, such as a flush or slave timeout, is treated
            // as a failure rather than as a delivery.
            if(sendResult.getSendStatus() != SendStatus.SEND_OK) {
                throw BizRateLimiterException.create(String.format("RocketMQ Message has been sent failed! status=%s", sendResult.getSendStatus()));
            }
        } catch (Throwable ex) {
            // Rethrowing an existing BizRateLimiterException keeps the status message from being
            // wrapped a second time; any other throwable becomes the cause of a new one.
            if(ex instanceof BizRateLimiterException) {
                throw  ex;
            }
            throw BizRateLimiterException.create("RocketMQ Message has been sent failed", ex);
        }
    }

    @Override
    public void close() {
        this.producer.shutdown();
    }


}
