package com.example.rhxtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import stubs.ControllerCard;

/** The phone around the app in Robolectric: its Wi-Fi radio, SD card, screen and main thread. */
final class Phone {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences("RHXled", Context.MODE_PRIVATE);
	}

	static WifiManager wifi() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	/** The radio reports a completed connection to ssid. */
	static void connect(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi()).setConnectionInfo(info);
	}

	/** Joined to a module's network, with the address setting on the stand-in card. */
	static void joinCard() {
		prefs().edit().putString("address", "127.0.0.1").commit();
		connect("RHX-01");
	}

	/** The stand-in card, listening on 127.0.0.1:25622 until closed. */
	static ControllerCard startCard() throws IOException {
		ControllerCard card = new ControllerCard();
		new Thread(card).start();
		return card;
	}

	/** An SD card is mounted; returns its directory. */
	static File sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		return dir;
	}

	static ActivityController<MainActivity> start() {
		sdCard();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
		idle();
		render(c.get());
		return c;
	}

	/** Draws the activity's window as the display would, so its views' onDraw runs. */
	static Bitmap render(Activity a) {
		idle();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread run until check holds, for at most ms milliseconds. */
	static boolean await(BooleanSupplier check, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (check.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Checks a frame's rules: its length field, the end marker 4 and the checksum after it. */
	static void assertFrame(byte[] f) {
		assertEquals(f.length - 3, (f[0] & 0xff) << 16 | (f[1] & 0xff) << 8 | (f[2] & 0xff));
		int end = f.length - 5, sum = 0;
		assertEquals(4, f[end]);
		for (int i = 3; i <= end; i++)
			sum += f[i] & 0xff;
		assertEquals(sum, ByteBuffer.wrap(f, end + 1, 4).getInt());
	}
}
