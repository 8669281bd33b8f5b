/*
 * Each test presses Send and checks the frame the ControllerCard receives: its length, header
 * fields, pixel planes and checksum for one colour and for two. It also checks that effect, speed
 * and stay time are saved and placed in the frame, and it walks through each failure message in
 * turn: Wi-Fi off, no module, no listener, and a listener that never answers.
 */
package com.example.rhxtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.Spinner;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.ControllerCard;

/** Send builds the frame from the preview and the settings and hands it to the card. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
	ControllerCard card;

	@After
	public void stopCard() throws Exception {
		// Only startWithCard sets the card, and the failure test never calls it.
		if (card != null)
			card.close();
	}

	MainActivity startWithCard() throws Exception {
		card = Phone.startCard();
		Phone.joinCard();
		return Phone.start().get();
	}

	/** Send, then "OK!"; returns what reached the card. */
	static byte[] send(MainActivity a, ControllerCard card) throws Exception {
		a.findViewById(R.id.send).performClick();
		// This waits up to 10 s for the "OK!" toast, then returns everything the card has
		// received.
		assertTrue(Phone.await(() -> "OK!".equals(Phone.toast()), 10000));
		return card.received.toByteArray();
	}

	/** The preview's pixels, one bit each, first pixel in the top bit. */
	static byte[] packed(DrawView d) {
		int[] p = d.getBitmapPixle();
		// At 128 x 32 this is 4096 pixels, which packs into 512 bytes, in the same order as
		// MYUtils.MyGetPix.
		byte[] b = new byte[p.length / 8];
		for (int i = 0; i < p.length; i++)
			if (p[i] != 0)
				b[i / 8] |= 0x80 >> (i % 8);
		return b;
	}

	@Test
	public void sendGetsOkForTheFrameOfThePreview() throws Exception {
		Phone.prefs().edit().putString("editText", "Hi").commit();
		MainActivity a = startWithCard();
		byte[] f = send(a, card);
		// one colour at 128 x 32: 68 header bytes, 512 of pixels, the end marker and the checksum
		assertEquals(512 + 73, f.length);
		Phone.assertFrame(f);
		// Bytes 9 to 12 hold width 128 and height 32 as two-byte big-endian values.
		assertArrayEquals(new byte[] {0, (byte) 128, 0, 32}, Arrays.copyOfRange(f, 9, 13));
		assertArrayEquals(new byte[] {0, (byte) 128, 0, 32, 0, (byte) 128}, Arrays.copyOfRange(f, 39, 45));
		byte[] pixels = packed(a.findViewById(R.id.drawView));
		// A blank preview would make the next compare pass trivially, so the test first requires
		// at least one lit pixel.
		assertFalse(Arrays.equals(new byte[512], pixels));
		assertArrayEquals(pixels, Arrays.copyOfRange(f, 68, 68 + 512));
		assertEquals("command 0x78", card.log.get(0));
	}

	@Test
	public void twoColoursCarryGreenTextInTheSecondPlane() throws Exception {
		// Colour setting 1 gives two planes of 512 bytes each, so the frame is 1024 + 73 bytes and
		// byte 13 is 1.
		Phone.prefs().edit().putString("editText", "Hi").putInt("color", 1).putInt("fontColor", 1).commit();
		MainActivity a = startWithCard();
		byte[] f = send(a, card);
		assertEquals(1024 + 73, f.length);
		Phone.assertFrame(f);
		assertEquals(1, f[13]);
		// The first plane is all zero, and the text's bits go into the second plane.
		assertArrayEquals(new byte[512], Arrays.copyOfRange(f, 68, 68 + 512));
		byte[] pixels = packed(a.findViewById(R.id.drawView));
		assertArrayEquals(pixels, Arrays.copyOfRange(f, 68 + 512, 68 + 1024));
		for (int p : ((DrawView) a.findViewById(R.id.drawView)).getBitmapPixle())
			assertEquals(0, Color.red(p));
	}

	@Test
	public void effectSpeedAndStayTimeAreSavedAndLandInTheFrame() throws Exception {
		MainActivity a = startWithCard();
		((Spinner) a.findViewById(R.id.showselect)).setSelection(2);
		((Spinner) a.findViewById(R.id.speedselect)).setSelection(7);
		((Spinner) a.findViewById(R.id.stopselect)).setSelection(3);
		Phone.render(a);
		// The selections are in the preferences as soon as the spinners' changes have run, before
		// anything is sent.
		assertEquals(2, Phone.prefs().getInt("show", -1));
		assertEquals(7, Phone.prefs().getInt("speed", -1));
		assertEquals(3, Phone.prefs().getInt("stop", -1));
		// Effect, speed and stay time take bytes 55, 56 and 57.
		assertArrayEquals(new byte[] {2, 7, 3}, Arrays.copyOfRange(send(a, card), 55, 58));
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void wifiOffNoModuleNoAnswerAndNoCardEachGiveTheirMessage() throws Exception {
		MainActivity a = Phone.start().get();
		// The first click with Wi-Fi off shows the Wi-Fi message and turns the radio on. The next
		// click, with no module connected, asks for a card.
		Phone.wifi().setWifiEnabled(false);
		a.findViewById(R.id.send).performClick();
		assertEquals("wifi正在努力打开...", alert());
		assertTrue(Phone.wifi().isWifiEnabled());

		a.findViewById(R.id.send).performClick();
		assertEquals("请选择控制卡！", alert());

		Phone.joinCard();
		a.findViewById(R.id.send).performClick();
		// Joined to a module with nothing listening on 25622, Send ends with the Wi-Fi error
		// toast.
		assertTrue(Phone.await(() -> "wifi ERROR!".equals(Phone.toast()), 8000));

		// This socket accepts the connection but never answers, which gives the plain error toast.
		// It is closed at the end of the block.
		try (ServerSocket silent = new ServerSocket(25622, 50, InetAddress.getLoopbackAddress())) {
			a.findViewById(R.id.send).performClick();
			assertTrue(Phone.await(() -> "ERROR!".equals(Phone.toast()), 8000));
		}
	}
}
