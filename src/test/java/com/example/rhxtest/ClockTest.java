package com.example.rhxtest;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.Environment;
import android.widget.Spinner;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.ControllerCard;

/** The clock from the pop-up bar, drawn in the preview and sent as sum.bin. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
	ControllerCard card;

	@After
	public void stopCard() throws Exception {
		if (card != null)
			card.close();
	}

	/** The bottom bar's clock button shows the top bar; its button cycles the clock. */
	static void clockButton(MainActivity a) {
		assertTrue(a.popLower.isShowing());
		if (!a.popTop.isShowing())
			a.popLower.getContentView().findViewById(R.id.clockSelect).performClick();
		assertTrue(a.popTop.isShowing());
		a.popTop.getContentView().findViewById(R.id.clockImageButton).performClick();
		Phone.idle();
	}

	@Test
	public void lowPanelsHaveNoClock() throws Exception {
		Phone.prefs().edit().putInt("height", 16).commit();
		MainActivity a = Phone.start().get();
		clockButton(a);
		assertEquals("高度必须在32以上！", Phone.toast());
		assertEquals(0, ((DrawView) a.findViewById(R.id.drawView)).clockFlag);
	}

	@Test
	public void aLowerHeightFromTheSettingsTurnsTheClockOff() throws Exception {
		MainActivity a = Phone.start().get();
		clockButton(a);
		set s = SettingsTest.openSettings(a, "888");
		((Spinner) s.findViewById(R.id.height1)).setSelection(1);
		Phone.idle();
		s.findViewById(R.id.OK).performClick();
		SettingsTest.close(a, s);
		Phone.render(a);
		assertEquals(0, ((DrawView) a.findViewById(R.id.drawView)).clockFlag);
	}

	/** Where hand frame n starts in LED.bin, after the face: 0 to 59 hour, 60 to 119 minute. */
	static int handFrame(byte[] led, int n) {
		int f = 32 * 32 / 8;
		for (int i = 0; i < n; i++)
			f += 4 + (led[f + 2] & 0xff) * (led[f + 3] & 0xff) / 8;
		return f;
	}

	/** The lit dots of the hand frame at f. */
	static int lit(byte[] led, int f) {
		int dots = 0;
		for (int i = f + 4; i < f + 4 + (led[f + 2] & 0xff) * (led[f + 3] & 0xff) / 8; i++)
			dots += Integer.bitCount(led[i] & 0xff);
		return dots;
	}

	@Test
	public void clockCyclesShowsAndIsSentAsSumBin() throws Exception {
		card = Phone.startCard();
		Phone.joinCard();
		Phone.prefs().edit().putString("editText", "12").commit();
		ActivityController<MainActivity> c = Phone.start();
		MainActivity a = c.get();
		DrawView d = a.findViewById(R.id.drawView);
		for (int flag : new int[] {1, 2, 0, 1}) {
			clockButton(a);
			assertEquals(flag, d.clockFlag);
		}
		Phone.render(a);
		int red = 0;
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				if (d.showCBitmap.getPixel(x, y) == Color.RED)
					red++;
		assertTrue(red > 20);

		// "OK!" shows once the file is written, and again on the card's answer
		a.findViewById(R.id.send).performClick();
		assertTrue(Phone.await(() -> ShadowToast.shownToastCount() == 2, 10000));
		assertEquals("OK!", Phone.toast());
		File dir = Environment.getExternalStorageDirectory();
		byte[] sum = Files.readAllBytes(new File(dir, "sum.bin").toPath());
		byte[] led = Files.readAllBytes(new File(dir, "LED.bin").toPath());
		assertArrayEquals(sum, card.received.toByteArray());
		Phone.assertFrame(sum);
		// the upright hour hand's frame holds the whole hand, as the one pointing down does
		assertEquals(lit(led, handFrame(led, 30)), lit(led, handFrame(led, 0)));

		// sum.bin ends with LED.bin's 240 second-hand bytes, then its face and hand frames, then
		// the end marker and checksum; the 120 addresses before them point at each hand frame
		int end = sum.length - 5, seconds = led.length - 240, table = end - led.length - 480;
		assertArrayEquals(Arrays.copyOfRange(led, seconds, led.length), Arrays.copyOfRange(sum, end - led.length, end - seconds));
		assertArrayEquals(Arrays.copyOf(led, seconds), Arrays.copyOfRange(sum, end - seconds, end));
		int frame = ByteBuffer.wrap(sum, table, 4).getInt() + 1;
		assertEquals(end - seconds + 32 * 32 / 8, frame);
		for (int i = 1; i < 120; i++) {
			frame += 4 + (sum[frame + 2] & 0xff) * (sum[frame + 3] & 0xff) / 8;
			assertEquals(frame, ByteBuffer.wrap(sum, table + 4 * i, 4).getInt() + 1);
		}
		assertEquals(end, frame + 4 + (sum[frame + 2] & 0xff) * (sum[frame + 3] & 0xff) / 8);

		c.pause().stop().destroy();
		assertFalse(new File(dir, "sum.bin").exists());
		assertFalse(new File(dir, "LED.bin").exists());
	}
}
