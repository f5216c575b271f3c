/*
 * Per-application state shared by reference between Application, each Channel and each outbound
 * pipe: environment, application code, downgrade flag and Redis client. env and code are the first
 * two parts of every channel topic.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import org.redisson.api.RedissonClient;

public class ApplicationContext {

    public ApplicationContext(String env, String code, boolean downGrade,
                              RedissonClient redissonClient) {
        this.env = env;
        this.code = code;
        this.downGrade = downGrade;
        this.redissonClient = redissonClient;
    }

    private String env;

    public String getEnv() {
        return env;
    }

    public String getCode() {
        return code;
    }

    private String code;

    public boolean isDownGrade() {
        return downGrade;
    }

    public void setDownGrade(boolean downGrade) {
        this.downGrade = downGrade;
    }

    /**
     * Mutable, so a change through setDownGrade is seen by every holder of this context.
     */
    private boolean downGrade = false;

    //todo 是否影响垃圾回收？
    private RedissonClient redissonClient;

    public RedissonClient getRedissonClient() {
        return redissonClient;
    }
}
