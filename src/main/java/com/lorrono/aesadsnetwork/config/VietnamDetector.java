/*
 * Decides whether the device counts as being in Vietnam and stores the answer as IS_VN in the
 * "AdmobAsyncTask" preferences, which isVietnam reads back, false until set. detectVietnam checks
 * the SIM country, then the network country, then the locale country. Only if none of them is "vn"
 * does it ask ip-api.com for the country of the public IP. A true result is never reset here, and
 * the constructor uses it to skip later lookups by setting the static running flag.
 */
package com.lorrono.aesadsnetwork.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class VietnamDetector extends AsyncTask<Void, Void, Void> {
	private Context context = null;
	private SharedPreferences prefs = null;
	private static boolean running = false;
	private static final String IP_API_URL = "http://ip-api.com/json";
	public static final String IS_VN_KEY = "IS_VN";

	public VietnamDetector(Context context) {
		this.context = context;
		this.prefs = this.context.getSharedPreferences("AdmobAsyncTask",
				context.MODE_PRIVATE);

		// already detected earlier: mark as busy so the lookup is skipped
		if (prefs.getBoolean(IS_VN_KEY, false)) {
			// Because running is static, this also blocks detection in every other instance, and
			// it stays set, since a skipped run returns before the try and never reaches the
			// finally block.
			running = true;
		}
	}

	protected Void detectVietnam(Void... arg) {
		if (running == true) {
			// no need to do anything
			return null;
		}

		try {
			running = true;
			String localeCountry = context.getResources()
					.getConfiguration().locale.getCountry();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// When getSystemService returns null, only the locale and IP checks apply.
			if (tm != null) {
				String simCountry = tm.getSimCountryIso();
				String networkCountry = tm.getNetworkCountryIso();
				if(simCountry!=null && simCountry.toLowerCase().equals("vn")){
					this.prefs.edit().putBoolean(IS_VN_KEY, true).apply();
					// Returning inside try still runs finally, so running is cleared on each early
					// exit.
					return null;
				}
				
				if(networkCountry!=null && networkCountry.toLowerCase().equals("vn")){
					this.prefs.edit().putBoolean(IS_VN_KEY, true).apply();
					return null;
				}
			}
			
			if(localeCountry!=null && localeCountry.toLowerCase().equals("vn")){
				this.prefs.edit().putBoolean(IS_VN_KEY, true).apply();
				return null;
			}
			
			URL url = new URL(IP_API_URL);
			URLConnection urlc = url.openConnection();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					urlc.getInputStream()));
			StringBuilder strbuf = new StringBuilder();
			String s = null;
			while ((s = buffer.readLine()) != null) {
				strbuf.append(s);
			}
			buffer.close();
			JSONObject json = new JSONObject(strbuf.toString());
			// The city value is discarded, but reading it still throws when the field is absent,
			// which ends detection before the country check.
			json.getString("city");
			String country = json.getString("country").toLowerCase();
			String countryCode = json.getString("countryCode").toLowerCase();

			// Either the name "vietnam" or the code "vn", compared in lowercase, is enough. A
			// response that matches neither writes nothing, so false is never stored explicitly.
			if (country.equals("vietnam") || countryCode.equals("vn")) {
				this.prefs.edit().putBoolean(IS_VN_KEY, true).apply();
				Log.d("vn", "got vn here");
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
		return detectVietnam(params);
	}

	public static boolean isVietnam(Context context) {
		return context.getSharedPreferences("AdmobAsyncTask",
				context.MODE_PRIVATE).getBoolean(IS_VN_KEY, false);
	}
}
