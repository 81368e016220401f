package com.dallavan.musicplayer;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lorrono.aesadsnetwork.config.VietnamDetector;
import com.lorrono.aesadsnetwork.services.CrashReportService;
import com.dallavan.musicplayer.util.PreferenceUtils;

/**
 * Sets first-launch defaults in preferences, then configures the image loader before any adapter
 * can request album art.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceUtils.getPreferences(this);
        // The flag defaults to true, so a missing key counts as a first launch. Both writes happen
        // only once, because the flag is cleared right after.
        if (prefs.getBoolean("pref_first_launch", true)) {
            // first launch app, enable lock screen setting
            prefs.edit().putBoolean("pref_enable_lock_screen", true).apply();
            prefs.edit().putBoolean("pref_first_launch", false).apply();
        }

        // Must run before any adapter uses ImageLoader, since the adapters load images through that
        // shared instance.
        initImageLoader();

        // the crash report service is only started when the detector reports false
        if (!VietnamDetector.isVietnam(this)) {
            // Any exception from starting the service is only logged, so it cannot stop
            // application startup.
            try {
                startService(new Intent(this, CrashReportService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the display options and loader configuration and passes them to the shared ImageLoader
     * instance.
     */
    private void initImageLoader() {
        // CREATE THE DISPLAY OPTIONS FOR LOADED IMAGES
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(false)
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(400))
                .considerExifParams(true)
                .build();

        // CREATE A NEW CONFIGURATION BUILDER
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        builder.memoryCache(new LRULimitedMemoryCache(50 * 1024 * 1024));
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.threadPoolSize(3);
        builder.diskCacheSize(50 * 1024 * 1024);
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);

        builder.defaultDisplayImageOptions(options);
        // BUILD THE NEW CONFIGURATION AND INITIALIZE THE LOADER
        ImageLoader.getInstance().init(builder.build());
    }
}
