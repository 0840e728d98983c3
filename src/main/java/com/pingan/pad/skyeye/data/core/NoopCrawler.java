package com.pingan.pad.skyeye.data.core;

import android.content.Context;

/**
 * Serves when the view-crawler module is not in the build: it does nothing.
 */
class NoopCrawler implements Crawler {
    @Override
    public void init() {
    }

    @Override
    public void startProvider(Context context, String appId) {
    }
}
