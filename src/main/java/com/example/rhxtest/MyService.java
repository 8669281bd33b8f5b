package com.example.rhxtest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity.onDestroy: reconnects the phone to the network it was on before the app
 * started ("userSSID" in the "RHXled" preferences), then stops.
 */
public class MyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String userSSID = getSharedPreferences("RHXled", Context.MODE_PRIVATE).getString("userSSID", "");
		// userSSID comes from getSSID() in double quotes; connetionConfiguration adds its own.
		new WifiService(this).connetionConfiguration(userSSID.replace("\"", ""));
		stopSelf();
		return START_NOT_STICKY;
	}
}
