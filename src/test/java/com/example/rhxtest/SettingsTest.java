/*
 * Opens the settings screen with a password, changes its spinners, and hands its result back to
 * MainActivity the way the system would. It then checks the preferences, the preview's size and
 * the header bytes of the sent frame. A wrong password opens nothing, and both OK and Back return
 * the changed values.
 */
package com.example.rhxtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import stubs.ControllerCard;

/** The settings screen behind the password, its values saved, in the preview and the frame. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	ControllerCard card;

	@After
	public void stopCard() throws Exception {
		if (card != null)
			card.close();
	}

	/** Set, then the password; returns the screen that opened, or null. */
	static set openSettings(MainActivity a, String password) {
		a.findViewById(R.id.set).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// Robolectric records the screen the app asks to start but does not launch it. Peeking
		// leaves the request queued for close, and the screen is then built from that intent.
		Intent intent = shadowOf(a).peekNextStartedActivityForResult() == null ? null
				: shadowOf(a).peekNextStartedActivityForResult().intent;
		if (intent == null)
			return null;
		set s = Robolectric.buildActivity(set.class, intent).setup().visible().get();
		Phone.idle();
		return s;
	}

	static int selected(set s, int id) {
		return ((Spinner) s.findViewById(id)).getSelectedItemPosition();
	}

	/** Hands the screen's result back to the main screen, as the system does when it closes. */
	static void close(MainActivity a, set s) {
		ShadowActivity shadow = shadowOf(s);
		assertTrue(s.isFinishing());
		// Taking the queued request here means the next openSettings sees only its own request.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadow.getResultCode(),
				shadow.getResultIntent());
	}

	@Test
	public void wrongPasswordOpensNothing() throws Exception {
		MainActivity a = Phone.start().get();
		// A wrong password starts no screen and shows its toast.
		assertNull(openSettings(a, "123"));
		assertEquals("密码错误！", Phone.toast());
	}

	@Test
	public void settingsComeBackOnOkAndBackAndLandInTheFrame() throws Exception {
		card = Phone.startCard();
		Phone.joinCard();
		MainActivity a = Phone.start().get();
		set s = openSettings(a, "888");
		// The defaults are width position 15 and height position 3.
		assertEquals(15, selected(s, R.id.width1));
		assertEquals(3, selected(s, R.id.height1));
		int[] ids = {R.id.width1, R.id.height1, R.id.OE, R.id.dataOE, R.id.scan, R.id.color};
		int[] picks = {7, 1, 0, 1, 2, 0};
		for (int i = 0; i < ids.length; i++)
			((Spinner) s.findViewById(ids[i])).setSelection(picks[i]);
		Phone.idle();
		s.findViewById(R.id.OK).performClick();
		close(a, s);
		// Width position 7 gives 64 and height position 1 gives 16. The preview takes the same
		// size once the result is handled.
		assertEquals(64, Phone.prefs().getInt("width", -1));
		assertEquals(16, Phone.prefs().getInt("height", -1));
		DrawView d = a.findViewById(R.id.drawView);
		assertEquals(64, d.mGetWidth());
		assertEquals(16, d.mGetHeight());
		Phone.render(a);
		byte[] f = SendTest.send(a, card);
		// Here 64 x 16 / 8 = 128 bytes of pixels plus 73 gives 201.
		assertEquals(64 * 16 / 8 + 73, f.length);
		// width and height, then colour, OE, data OE and scan
		assertArrayEquals(new byte[] {0, 64, 0, 16, 0, 0, 1, 2}, Arrays.copyOfRange(f, 9, 17));

		s = openSettings(a, "888");
		// Reopening must show every earlier pick, so they come from the saved values.
		for (int i = 0; i < ids.length; i++)
			assertEquals(picks[i], selected(s, ids[i]));
		((Spinner) s.findViewById(R.id.color)).setSelection(1);
		Phone.idle();
		// Back also returns the changes. The colour is saved as 1 and the width stays 64.
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		close(a, s);
		assertEquals(1, Phone.prefs().getInt("color", -1));
		assertEquals(64, d.mGetWidth());
	}
}
