/*
 * Lazily supplies one shared Crawler. When BuildConfig.enabled is set, it loads the view-crawler
 * implementation by reflection; otherwise, or when loading fails, it falls back to a NoopCrawler.
 */
package com.pingan.pad.skyeye.data.core;

import java.lang.reflect.Method;

public class CrawlerProvider {
    private static Crawler instance;

    /**
     * Synchronized so that concurrent first calls build only one provider. Whatever createProvider
     * returns, including the fallback, is cached, so the reflective lookup runs at most once.
     */
    public synchronized static Crawler getProvider() {
        if (instance == null) {
            instance = createProvider();
        }
        return instance;
    }

    private static Crawler createProvider() {
        if (BuildConfig.enabled) {
            try {
                String viewCrawlerClass = "com.pingan.pad.skyeye.viewcrawler.ViewCrawler";

                Class<?> clazz = ReflectionHelper.loadClass(viewCrawlerClass);
                if (clazz != null) {
                    Method method = ReflectionHelper.findMethodByClassName(viewCrawlerClass, "get");
                    // Invokes the static get with a null receiver. A non-Crawler result, a missing
                    // class or any thrown error leads to the NoopCrawler below.
                    Object object = ReflectionHelper.invokeMethod(method, null);
                    if (object != null && object instanceof Crawler) {
                        return (Crawler) object;
                    }
                }
            } catch (Throwable e) {
                SkyLog.logError(e);
            }
        }

        return new NoopCrawler();
    }
}
