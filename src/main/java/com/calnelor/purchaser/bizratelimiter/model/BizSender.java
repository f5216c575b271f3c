/*
 * Callback that a channel's outbound pipe uses to deliver requests; it is set through
 * Channel.register.
 */
package com.calnelor.purchaser.bizratelimiter.model;

public interface BizSender {

    /**
     * 发送业务请求，异常应尽可能在实现中自行处理
     *
     * @param bizRequest
     *
     */
    void send(BizRequest bizRequest);
}
