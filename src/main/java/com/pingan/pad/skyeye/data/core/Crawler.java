package com.pingan.pad.skyeye.data.core;

import android.content.Context;

/**
 * The view-crawler module as CrawlerProvider hands it out.
 */
public interface Crawler {
    void init();

    void startProvider(Context context, String appId);
}
