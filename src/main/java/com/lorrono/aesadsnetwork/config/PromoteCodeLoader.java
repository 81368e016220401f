/*
 * Downloads a text file with one JSON record per line, finds the record whose "id" equals this
 * app's package name, and stores that record's promote codes, recovery codes and an enabled flag
 * in the "AdmobAsyncTask" preferences. start creates a task and runs it on the thread pool.
 * doInBackground calls loadPromoteCodes, which a static running flag keeps to one run at a time
 * across instances.
 */
package com.lorrono.aesadsnetwork.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class PromoteCodeLoader extends AsyncTask<Void, Void, Void> {
	private Context context = null;
	private SharedPreferences prefs = null;
	private static boolean running = false;
	private static final String PROMOTE_CODE_URL = "http://ads.example/data/promote_code.txt";
	public static final String APP_CONFIG_KEY = "APP_CONFIG";
	public static final String PROMOTE_CODES_KEY = "promote_codes";
	public static final String RECOVERY_CODES_KEY = "recovery_codes";

	public PromoteCodeLoader(Context context) {
		this.context = context;
		this.prefs = this.context.getSharedPreferences("AdmobAsyncTask",
				context.MODE_PRIVATE);
	}

	protected Void loadPromoteCodes(Void... arg) {
		if (running == true) {
			return null;
		}

		try {
			running = true;
			URL url = new URL(PROMOTE_CODE_URL);
			URLConnection urlc = url.openConnection();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					urlc.getInputStream()));
			StringBuilder strbuf = new StringBuilder();
			String s;
			String idKey = context.getPackageName();
			while ((s = buffer.readLine()) != null) {
				// Lines shorter than five characters are skipped, so blank lines never reach the
				// JSON parser.
				if (s == null || s.length() < 5) {
					continue;
				}
				// Every field is read before the id is compared, so a line for any app that lacks
				// a field or has a non-numeric has_code throws, and the outer catch ends the scan
				// without writing anything.
				JSONObject object = new JSONObject(s);
				String id = object.getString("id");
				String title = object.getString("title");
				int hasCode = Integer.parseInt(object.getString("has_code"));
				String promote_codes = object.getString("promote_codes");
				String recovery_codes = object.getString("recovery_codes");

				Log.d("app_config", "id: " + id);
				if (!idKey.equals(id)) {
					continue;
				}
				// Only exactly 1 stores true; any other number, such as 0 or 2, stores false.
				if (hasCode == 1) {
					prefs.edit().putBoolean(APP_CONFIG_KEY, true).apply();
				} else {
					prefs.edit().putBoolean(APP_CONFIG_KEY, false).apply();
				}
				prefs.edit().putString(PROMOTE_CODES_KEY, promote_codes).apply();
				prefs.edit().putString(RECOVERY_CODES_KEY, recovery_codes)
						.apply();
				// Only the first matching record is used, and later lines with the same id are
				// ignored.
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			running = false;
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return loadPromoteCodes(params);
	}

	public static void start(Context context) {
		PromoteCodeLoader loader = new PromoteCodeLoader(context);
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
}
