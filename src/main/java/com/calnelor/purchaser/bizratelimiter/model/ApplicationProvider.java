/*
 * Lazy process-wide singleton that builds the one Application on first request, using
 * double-checked locking over a volatile field. Only the first successful call's config and env
 * are used; later calls return the existing instance and ignore their arguments.
 */
package com.calnelor.purchaser.bizratelimiter.model;

import com.calnelor.purchaser.bizratelimiter.config.BizRateLimiterConfig;

public class ApplicationProvider {

    private static volatile ApplicationProvider instance;

    public static ApplicationProvider getInstance(BizRateLimiterConfig config, String env) {

        if (instance != null) {
            return instance;
        }

        synchronized (ApplicationProvider.class) {

            if (instance != null) {
                return instance;
            }

            // Published only once its Application is built, so a failed build leaves no instance.
            ApplicationProvider provider = new ApplicationProvider();

            provider.application = Application.createInstance(config.getApplication(), env);

            instance = provider;
        }

        return instance;
    }

    /**
     * Drops the reference, so the next getInstance builds a new Application from its own
     * arguments.
     */
    @Deprecated
    public static void clear() {
        instance = null;
    }

    private Application application;

    public Application loadApplication() {
        return application;
    }
}
