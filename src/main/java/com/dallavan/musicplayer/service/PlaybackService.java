package com.dallavan.musicplayer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Owns the PlaybackController and hands it every start intent. handler is the controller's
 * controlHandler; isPrepared follows its initialized flag. The player prepares synchronously, so
 * isPreparing stays false.
 */
public class PlaybackService extends Service {

    public static Handler handler;
    public static boolean isPrepared = false;
    public static boolean isPreparing = false;

    private static PlaybackController controller;

    public static PlaybackController getController() {
        return controller;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new PlaybackController(Looper.getMainLooper(), this);
        // These are read only here and in onDestroy, not kept in step with the controller in
        // between.
        handler = PlaybackController.controlHandler;
        isPrepared = PlaybackController.initialized;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent goes to the controller as message 0 on the main looper, including the
        // null intent of a sticky restart.
        controller.sendMessage(controller.obtainMessage(0, intent));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Released first, so the statics read next reflect the released controller.
        controller.release();
        handler = PlaybackController.controlHandler;
        isPrepared = PlaybackController.initialized;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
