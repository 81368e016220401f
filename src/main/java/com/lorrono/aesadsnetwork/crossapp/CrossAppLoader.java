/*
 * Builds a list of other apps to promote. doInBackground downloads one JSON record per line, drops
 * the current app and any package already installed, sorts the rest by descending priority and
 * trims the list to six. onPostExecute then hands the list to the listener on the main thread. The
 * apps field is filled in the background and read only after the task finishes, so the list is
 * passed directly rather than through the String result, which is always null.
 */
package com.lorrono.aesadsnetwork.crossapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.lorrono.aesadsnetwork.util.InstalledAppChecker;

import org.json.JSONObject;

public class CrossAppLoader extends AsyncTask<String, Void, String> {

	/**
	 * Receives the final list, which is empty if the download fails or no line yields an app.
	 */
	public interface CrossAppListener {
		void onAppsLoaded(List<CrossAppItem> apps);
	}

	Context context;
	CrossAppListener listener;
	List<CrossAppItem> apps = new ArrayList<CrossAppItem>();
	public static final String APPS_URL = "http://ads.example/data/cross_apps.txt";
	private String GIFT_CODE_URL = "http://ads.example:8998/ws/giftcode";
	String ownPackage = "";
	private static final String APP_KEY = "YOUR_APP_KEY";

	public CrossAppLoader(CrossAppListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		ownPackage = this.context.getPackageName();
		Log.d("tag", "myPck: " + ownPackage);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			URL url = new URL(APPS_URL);
			URLConnection urlc = url.openConnection();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					urlc.getInputStream()));
			String s;
			while ((s = buffer.readLine()) != null) {
				// A bad line is caught and skipped here, so one malformed record does not lose the
				// others. A failure to open the connection falls to the outer handler and delivers
				// an empty list.
				try {
					JSONObject obj = new JSONObject(s);
					CrossAppItem app = new CrossAppItem();
					app.priority = obj.getInt("prio");
					app.title = obj.getString("title");
					app.id = obj.getString("id");
					app.iconUrl = obj.getString("icon_url");

					// The package comparison ignores case.
					if (!app.id.equalsIgnoreCase(ownPackage)
							&& !InstalledAppChecker.isAppInstalled(
									app.id, context)) {
						apps.add(app);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			buffer.close();
			sortByPriority(apps);
			keepTopApps();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/*
	 * try to keep top apps
	 */
	private void keepTopApps() {
		List<CrossAppItem> newlist = new ArrayList<CrossAppItem>();
		newlist.addAll(apps);
		apps.clear();
		// Copies items in sorted order and stops at six; with four candidates, all four are kept.
		for (int i = 0; i < newlist.size(); i++) {
			apps.add(newlist.get(i));
			if (apps.size() >= 6) {
				return;
			}
		}
	}

	private void sortByPriority(List<CrossAppItem> apps) {
		Collections.sort(apps, new Comparator<CrossAppItem>() {
			public int compare(CrossAppItem item1, CrossAppItem item2) {
				return compareItems(item1, item2);
			}

			public int compareItems(CrossAppItem item1, CrossAppItem item2) {
				// Subtracting gives descending order: priorities 5 and 2 put the 5 first.
				// Collections.sort is stable, so equal priorities keep their file order.
				return item2.priority - item1.priority;
			}
		});
	}

	@Override
	public void onPostExecute(String result) {
		deliverResult(result);
	}

	public void deliverResult(String result) {
		// With no listener, the loaded list is dropped.
		if (listener != null) {
			listener.onAppsLoaded(apps);
		}
	}
}
