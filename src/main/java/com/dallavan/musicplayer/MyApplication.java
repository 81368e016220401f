package com.dallavan.musicplayer;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.a.a.b.a.g;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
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

        // Must run before any adapter calls d_2.a(), since the adapters load images through that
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
     * Builds the display options and loader configuration and passes them to the shared d_2
     * instance.
     */
    private void initImageLoader() {
        // CREATE THE DISPLAY OPTIONS FOR LOADED IMAGES
        c_2 config = new c_2.a_2().d(false)
                .b(true)
                .a(new com.a.a.b.c.c(400))
                .e(true)
                .d();

        // CREATE A NEW CONFIGURATION BUILDER
        e_2.a_2 b = new e_2.a_2(this);
        b.b(3);
        b.a();
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        b.a(new com.a.a.a.b.a.c(50 * 1024 * 1024));
        b.b(new com.a.a.a.a.b.c());
        b.a(3);
        b.f(50 * 1024 * 1024);
        b.a(g.LIFO);

        b.a(config);
        // BUILD THE NEW CONFIGURATION AND INITIALIZE THE LOADER
        d_2.a().a(b.c());
    }
}
