/*
 * Opens the border dialog from the menu with a ControllerCard running and the phone joined to it,
 * picks a direction and a colour, and checks the packed value in the preferences and at byte 48 of
 * the frame the card receives. After a restart the value is still stored, and the dialog's
 * negative button resets it to 0 and saves borderFlag as false.
 */
package com.example.rhxtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.ControllerCard;

/** The border dialog sets frame byte 48 and saves it; Revoke clears it. */
@RunWith(RobolectricTestRunner.class)
public class BorderTest {
	ControllerCard card;

	@After
	public void stopCard() throws Exception {
		// Closing the card after each test frees its port for the card the next test starts.
		card.close();
	}

	static AlertDialog borderDialog(MainActivity a) {
		// The dialog only appears once the main looper has run, so the helper idles before taking
		// the latest dialog.
		shadowOf(a).clickMenuItem(R.id.border);
		Phone.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addSetsByte48AndRevokeClearsIt() throws Exception {
		card = Phone.startCard();
		Phone.joinCard();
		ActivityController<MainActivity> c = Phone.start();
		MainActivity a = c.get();
		AlertDialog dialog = borderDialog(a);
		((Spinner) dialog.findViewById(R.id.borderDirection)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.bordercolor)).setSelection(1);
		Phone.idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// on, move 2 in bits 1 up, colour position 1 stored as 2 in bits 4 up
		int border = 0x01 | 2 << 1 | 2 << 4;
		// The expected value is 1 + 4 + 32 = 37. It must match both the saved int and the frame
		// byte, so the dialog has to store the value and apply it.
		assertEquals(border, Phone.prefs().getInt("border", -1));
		// SendTest.send returns every byte the card received, and here that is one whole frame.
		assertEquals(border, SendTest.send(a, card)[48]);

		// The second activity starts from the preferences alone, so the assert after it shows the
		// value was saved rather than held in the old activity.
		c.pause().stop().destroy();
		a = Phone.start().get();
		assertEquals(border, Phone.prefs().getInt("border", -1));
		borderDialog(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertEquals(0, Phone.prefs().getInt("border", -1));
		// The default is true, so this passes only if false was actually written.
		assertFalse(Phone.prefs().getBoolean("borderFlag", true));
	}
}
