/*
 * Writes a fixed set of ad settings into the "AdmobAsyncTask" shared preferences on a background
 * thread, and its launch entry point also starts VietnamDetector against the same preferences
 * file. doInBackground delegates to writeKeys, which a static running flag guards so that a task
 * starting while another is writing returns at once.
 */
package com.lorrono.aesadsnetwork.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class AdKeyWriter extends AsyncTask<Void, Void, Void> {
	private Context context = null;
	private SharedPreferences prefs = null;
	/**
	 * Shared by every instance and cleared in finally, so a later launch can write again.
	 */
	private static boolean running = false;
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;

	public static final String ADMOB_ENABLE_KEY = "Keys.KEY_ADMOB_ENABLE";
	public static final String ADMOB_ID_KEY = "Keys.KEY_ADMOB_ID";
	public static final String INT_PLUS_KEY = "Keys.KEY_INT_PLUS";
	public static final String INT_RANDOM_KEY = "Keys.KEY_INT_RANDOM";
	public static final String INT_SMART_KEY = "Keys.KEY_INT_SMART";

	private String packageName = null;
	private static final String INT_SERIES_URL = "http://ads.example/data/int_series.txt";

	public AdKeyWriter(Context context) {
		this.context = context;
		this.prefs = this.context.getSharedPreferences("AdmobAsyncTask",
				context.MODE_PRIVATE);
		this.packageName = context.getPackageName();
	}

	/**
	 * Each value goes through its own editor and apply(), so the writes commit asynchronously one
	 * by one; once done, readers see 1, the fixed id string, 2, 3 and 1 under the five keys.
	 */
	protected Void writeKeys(Void... arg0) {
		if (running == true) {
			return null;
		}
		try {
			running = true;
			prefs.edit().putInt(ADMOB_ENABLE_KEY, 1).apply();
			prefs.edit()
					.putString(ADMOB_ID_KEY,
							"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX").apply();
			prefs.edit().putInt(INT_PLUS_KEY, 2).apply();
			prefs.edit().putInt(INT_RANDOM_KEY, 3).apply();
			prefs.edit().putInt(INT_SMART_KEY, 1).apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			running = false;
		}
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return writeKeys(params);
	}

	/**
	 * Both tasks go to the thread pool executor, so they may run in parallel and neither waits for
	 * the other.
	 */
	public static void launch(Context act) {
		new AdKeyWriter(act).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		new VietnamDetector(act).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

}
