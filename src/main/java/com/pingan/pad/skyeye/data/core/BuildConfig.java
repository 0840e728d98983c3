/*
 * Constants of this build: a release build of the HRX flavor against the production servers,
 * without the optional view-crawler module.
 */
package com.pingan.pad.skyeye.data.core;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    // Points DataSubmitter at the test servers instead of the production ones.
    public static final boolean testEnv = false;

    // Points DataSubmitter at the intranet servers.
    public static final boolean intranet = false;

    // Lets CrawlerProvider load the view-crawler module.
    public static final boolean enabled = false;
}
