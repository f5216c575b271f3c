/*
 * Request data carried through a channel, readable only through getters.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
public class BizRequest {

    /**
     * Lombok generates builder() from this package-private constructor, which is how callers
     * outside the package create requests; the maps are stored as given, not copied.
     */
    @Builder
    BizRequest(Map properties, String body, long bizQuantity, Map attrs) {
        this.properties = properties;
        this.body = body;
        this.bizQuantity = bizQuantity;
        this.attrs = attrs;
    }

    /**
     * MQ Request属性，用来区分MQ消息来源
     */
    private Map properties;

    /**
     * 业务参数字符串
     */
    private String body;

    /**
     * 业务数量，用来分散业务流量，且保证进入外部系统的业务量不超过预期值
     */
    private long bizQuantity;

    /**
     * 可扩展的字段
     */
    private Map attrs;
}
