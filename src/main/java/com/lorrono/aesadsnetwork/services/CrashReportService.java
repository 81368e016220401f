package com.lorrono.aesadsnetwork.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/*
 * keeps a report of every uncaught exception in crash_reports.txt of the
 * app's files dir, then hands it on to the previous handler
 */
public class CrashReportService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		final File file = new File(getFilesDir(), "crash_reports.txt");
		// Kept before replacing it, so every crash still reaches the earlier handler.
		final Thread.UncaughtExceptionHandler previous = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					// Opened for appending, so reports of earlier crashes are kept.
					PrintWriter out = new PrintWriter(new FileWriter(file, true));
					ex.printStackTrace(out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
