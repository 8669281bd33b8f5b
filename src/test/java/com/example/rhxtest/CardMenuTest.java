/*
 * Drives the menu items that reach the card: screen open and close, the Wi-Fi and module checks
 * made before any command, firmware upload from the SD card, sending a frame file made on a PC,
 * and changing the module's Wi-Fi password. Each test gets a fresh ControllerCard. The helpers
 * poll its log or its received bytes through Phone.await, so the main thread keeps running while
 * the app talks to the card on another thread.
 */
package com.example.rhxtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.ControllerCard;

/** The menu commands that reach the card. */
@RunWith(RobolectricTestRunner.class)
public class CardMenuTest {
	ControllerCard card;

	@Before
	public void startCard() throws Exception {
		card = Phone.startCard();
	}

	@After
	public void stopCard() throws Exception {
		card.close();
	}

	boolean cardGot(String line) throws InterruptedException {
		// This waits up to 8 s for the line to show up anywhere in the card's log.
		return Phone.await(() -> card.log.contains(line), 8000);
	}

	byte[] cardReceived(int bytes) throws InterruptedException {
		Phone.await(() -> card.received.size() >= bytes, 8000);
		// The bytes are cut to exactly the requested count. If the wait timed out, copyOf pads
		// with zeros, so a later array compare fails.
		return Arrays.copyOf(card.received.toByteArray(), bytes);
	}

	@Test
	public void screenOnAndOff() throws Exception {
		Phone.joinCard();
		MainActivity a = Phone.start().get();
		shadowOf(a).clickMenuItem(R.id.open);
		assertTrue(cardGot("open"));
		shadowOf(a).clickMenuItem(R.id.close);
		assertTrue(cardGot("close"));

		// with no card to take it, the command is dropped and the screen stays up
		card.close();
		// This is a fresh activity with the same preferences and no listener. The test passes only
		// if the click throws nothing.
		shadowOf(Phone.start().get()).clickMenuItem(R.id.open);
	}

	@Test
	public void menusNeedWifiAndAModule() throws Exception {
		MainActivity a = Phone.start().get();
		// The upcard item lives on the settings screen, so that screen is built directly and
		// checked the same way as the main one.
		set s = Robolectric.buildActivity(set.class).setup().get();
		for (android.app.Activity screen : new android.app.Activity[] {a, s}) {
			int item = screen == a ? R.id.open : R.id.upcard;
			// The first click with Wi-Fi off shows the Wi-Fi message and turns the radio on. The
			// second click has Wi-Fi on but no module connected, so it shows the choose-a-card
			// message.
			Phone.wifi().setWifiEnabled(false);
			shadowOf(screen).clickMenuItem(item);
			assertEquals("wifi正在努力打开...", SendTest.alert());
			assertTrue(Phone.wifi().isWifiEnabled());
			shadowOf(screen).clickMenuItem(item);
			assertEquals("请选择控制卡！", SendTest.alert());
		}
		// The pause gives any stray connection time to reach the card, so the empty log means
		// nothing was sent.
		Thread.sleep(500);
		assertTrue(card.log.isEmpty());
	}

	@Test
	public void firmwareUploadSendsTheFileAfterItsHeader() throws Exception {
		Phone.joinCard();
		byte[] firmware = new byte[2500];
		// Seed 7 makes the 2500 bytes the same on every run.
		new Random(7).nextBytes(firmware);
		Files.write(new File(Phone.sdCard(), "RH-64WAPP.bin").toPath(), firmware);
		set s = Robolectric.buildActivity(set.class).setup().get();
		shadowOf(s).clickMenuItem(R.id.upcard);
		assertTrue(cardGot("firmware upload"));
		assertTrue(cardGot("firmware " + firmware.length + " bytes"));
		// This needs the card's received bytes to be exactly the file, in order.
		assertArrayEquals(firmware, card.received.toByteArray());
	}

	/** A small frame as the PC software makes it: length, body, end marker and checksum. */
	static byte[] pcFrame() {
		byte[] f = new byte[40];
		// The length field counts everything after the three length bytes: 40 - 3 = 37 in f[2],
		// with f[0] and f[1] left at 0.
		f[2] = (byte) (f.length - 3);
		for (int i = 3; i < f.length - 5; i++)
			f[i] = (byte) (i * 37);
		// Bytes 3 to 34 hold the body, f[35] holds the end marker, and the sum covers bytes 3 to
		// 35. The sum is stored big-endian in the last four bytes, which is the same rule
		// Phone.assertFrame checks.
		f[f.length - 5] = 4;
		int sum = 0;
		for (int i = 3; i < f.length - 4; i++)
			sum += f[i] & 0xff;
		ByteBuffer.wrap(f, f.length - 4, 4).putInt(sum);
		return f;
	}

	@Test
	public void pcDataSendsLedRomAfterTheCommand() throws Exception {
		Phone.joinCard();
		MainActivity a = Phone.start().get();
		shadowOf(a).clickMenuItem(R.id.pcdata);
		// No LedRom file exists yet, so the command must stop with the no-file toast.
		assertTrue(Phone.await(() -> "没有发现文件！".equals(Phone.toast()), 8000));

		byte[] rom = pcFrame();
		Files.write(new File(Phone.sdCard(), "LedRom").toPath(), rom);
		shadowOf(a).clickMenuItem(R.id.pcdata);
		assertTrue(Phone.await(() -> "OK!".equals(Phone.toast()), 8000));
		assertTrue(cardGot("command 0x78"));
		assertArrayEquals(rom, cardReceived(rom.length));
		// After the wait, the card must still have exactly the file's bytes, so nothing more
		// follows them.
		Thread.sleep(700);
		assertEquals(rom.length, card.received.size());
	}

	static void fill(AlertDialog d, String old, String next, String again) {
		((EditText) d.findViewById(R.id.oldpassword)).setText(old);
		((EditText) d.findViewById(R.id.newpassword)).setText(next);
		((EditText) d.findViewById(R.id.nextpassword)).setText(again);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	static String text(AlertDialog d, int id) {
		return ((EditText) d.findViewById(id)).getText().toString();
	}

	@Test
	public void changedWifiPasswordReachesTheCardAndIsUsedNext() throws Exception {
		Phone.joinCard();
		MainActivity a = Phone.start().get();
		shadowOf(a).clickMenuItem(R.id.changeWIFIpassword);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The first call uses an old password that is not the one in force. The second call gives
		// a confirmation that does not match.
		fill(d, "11111111", "abc", "abc");
		fill(d, "12345678", "abc", "abd");
		// After each refusal the three fields are cleared and the dialog stays open.
		assertEquals("", text(d, R.id.oldpassword) + text(d, R.id.newpassword) + text(d, R.id.nextpassword));
		assertTrue(d.getWindow().getDecorView().isAttachedToWindow());
		assertFalse(card.log.contains("wifi password abc~~~~~"));

		// The accepted change must return within 2 s.
		long start = System.currentTimeMillis();
		fill(d, "12345678", "abc", "abc");
		assertTrue(System.currentTimeMillis() - start < 2000);
		// The card gets the new password padded with '~' to eight characters ("abc" plus five),
		// while the preferences keep "abc" under the module's SSID.
		assertTrue(cardGot("wifi password abc~~~~~"));
		assertFalse(d.getWindow().getDecorView().isAttachedToWindow());
		assertEquals("abc", Phone.prefs().getString("RHX-01", null));
		// Wi-Fi restarts once the module has had 4 s to answer
		Phone.await(() -> false, 4500);
		assertTrue(Phone.wifi().isWifiEnabled());

		// Choosing the module again must add a network with the padded key.
		ModuleTest.scanList("RHX-01");
		ModuleTest.choose(a, 0);
		assertNotNull(ModuleTest.network("RHX-01", "abc~~~~~"));
	}
}
