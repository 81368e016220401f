/*
 * Drives the ad library's loaders against the local AdServer under Robolectric, checking what they
 * write to the "AdmobAsyncTask" preferences and which app entries the cross-app loader hands its
 * listener. AsyncTask work goes to a paused executor, so nothing runs until runTasks, which runs
 * the background jobs and then idles the main looper. Each test starts the server, whose per-path
 * answers a test may replace, and stops it afterwards, which also clears the HTTP proxy
 * properties.
 */
package com.lorrono.aesadsnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lorrono.aesadsnetwork.config.AdKeyWriter;
import com.lorrono.aesadsnetwork.config.PromoteCodeLoader;
import com.lorrono.aesadsnetwork.config.VietnamDetector;
import com.lorrono.aesadsnetwork.crossapp.CrossAppItem;
import com.lorrono.aesadsnetwork.crossapp.CrossAppLoader;
import com.lorrono.aesadsnetwork.services.CrashReportService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.lorrono.aesadsnetwork.host.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdsNetworkTest {
    /**
     * IP-lookup reply whose countryCode is VN.
     */
    private static final String VN_ANSWER = "{\"city\":\"Hanoi\",\"country\":\"Vietnam\",\"countryCode\":\"VN\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
    /**
     * Holds every AsyncTask job until runAll, so each test decides when background work happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        AdServer.stop();
    }

    /** Runs the queued AsyncTasks and then their results on the main thread. */
    private void runTasks() {
        // Background first: a job posts its result to the main looper only when it finishes, so
        // idling before runAll would find nothing to run.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchWritesAdKeysAndRunsDetector() {
        AdServer.answers.put("/json", VN_ANSWER);
        AdKeyWriter.launch(app);
        runTasks();
        assertEquals(1, prefs.getInt(AdKeyWriter.ADMOB_ENABLE_KEY, 0));
        assertTrue(prefs.getString(AdKeyWriter.ADMOB_ID_KEY, "").startsWith("ca-app-pub-"));
        assertEquals(2, prefs.getInt(AdKeyWriter.INT_PLUS_KEY, 0));
        assertEquals(3, prefs.getInt(AdKeyWriter.INT_RANDOM_KEY, 0));
        assertEquals(1, prefs.getInt(AdKeyWriter.INT_SMART_KEY, 0));
        // One launch and one runTasks were enough for both the ad keys and the Vietnam flag.
        assertTrue(VietnamDetector.isVietnam(app));
    }

    private boolean detect() {
        // commit, not apply, so the cleared state is written before launching and an IS_VN value
        // from the previous step cannot carry over.
        prefs.edit().clear().commit();
        AdKeyWriter.launch(app);
        runTasks();
        return VietnamDetector.isVietnam(app);
    }

    @Test
    public void detectorSetsVnFromSimNetworkLocaleOrIpAnswer() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Nothing points to Vietnam at first; then the VN reply alone does, and after /json is
        // removed (404, no body) the SIM country, the network country and the locale are each the
        // only hint in turn, since every earlier hint is set back; SIM and network codes count in
        // upper or lower case.
        assertFalse(detect());
        AdServer.answers.put("/json", VN_ANSWER);
        assertTrue(detect());
        AdServer.answers.remove("/json");
        assertFalse(detect());
        phone.setSimCountryIso("VN");
        assertTrue(detect());
        phone.setSimCountryIso("de");
        phone.setNetworkCountryIso("vn");
        assertTrue(detect());
        phone.setNetworkCountryIso("de");
        RuntimeEnvironment.setQualifiers("vi-rVN");
        assertTrue(detect());
    }

    @Test
    public void promoteCodesOfThisAppOnly() {
        PromoteCodeLoader.start(app);
        runTasks();
        assertTrue(prefs.getBoolean(PromoteCodeLoader.APP_CONFIG_KEY, false));
        // Several codes are stored as one comma-joined string.
        assertEquals("CODE1,CODE2", prefs.getString(PromoteCodeLoader.PROMOTE_CODES_KEY, null));
        assertEquals("REC1", prefs.getString(PromoteCodeLoader.RECOVERY_CODES_KEY, null));
    }

    @Test
    public void crossAppsTopSixByPriorityWithoutOwnAndInstalled() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        final List<String> titles = new ArrayList<String>();
        new CrossAppLoader(new CrossAppLoader.CrossAppListener() {
            public void onAppsLoaded(List<CrossAppItem> apps) {
                for (CrossAppItem item : apps) {
                    titles.add(item.title);
                }
            }
        }, app).execute();
        // titles is filled only after runTasks, since the loader's job waits in the paused
        // executor until then.
        runTasks();
        assertEquals("[App 8, App 7, App 6, App 4, App 3, App 2]", titles.toString());
    }

    @Test
    public void applicationStartsCrashReportsOnlyOutsideVn() {
        // Robolectric created MyApplication with IS_VN unset
        assertEquals(CrashReportService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // getNextStartedService consumed the intent checked above, so null below means the second
        // onCreate started nothing; commit makes the flag visible before onCreate reads it.
        prefs.edit().putBoolean(VietnamDetector.IS_VN_KEY, true).commit();
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
