/*
 * Seeds saved preferences and turns Wi-Fi off, starts MainActivity through Phone, and saves a PNG
 * render of the screen. It then checks that the listed views exist and Wi-Fi is back on, that the
 * saved text and spinner choice were restored, and that the draw view holds red pixels.
 */
package com.example.rhxtest;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen comes up; it also leaves a picture of it in target/screen.png. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void mainScreenComesUpWithTheSavedMessage() throws Exception {
		// commit() writes synchronously, so these values are stored before the activity starts and
		// reads them.
		Phone.prefs().edit().putString("editText", "Hi").putInt("show", 2).commit();
		// Starting with Wi-Fi off lets the later assertion show that startup itself switched it
		// on.
		Phone.wifi().setWifiEnabled(false);
		MainActivity a = Phone.start().get();
		Bitmap screen = Phone.render(a);
		// The target directory must already exist, or FileOutputStream throws and the test fails
		// here.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		int[] views = {R.id.drawView, R.id.message, R.id.fontselect, R.id.sizeselect, R.id.fontcolorselect,
				R.id.showselect, R.id.speedselect, R.id.stopselect, R.id.up, R.id.down, R.id.select, R.id.set,
				R.id.send, R.id.wifiname};
		for (int id : views)
			assertNotNull(a.findViewById(id));
		assertTrue(Phone.wifi().isWifiEnabled());
		assertEquals("Hi", ((EditText) a.findViewById(R.id.message)).getText().toString());
		assertEquals(2, ((Spinner) a.findViewById(R.id.showselect)).getSelectedItemPosition());
		DrawView d = a.findViewById(R.id.drawView);
		// Only pixels exactly equal to opaque Color.RED count, so blended edge shades are ignored.
		int red = 0;
		for (int p : d.getBitmapPixle())
			if (p == Color.RED)
				red++;
		assertTrue(red > 10);
	}
}
