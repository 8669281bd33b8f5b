/*
 * Each test types a message, presses Back twice and destroys the activity through leave, which
 * checks the first-press toast, the saved message and that LED.bin is gone. When the phone was
 * connected to a network it has saved, MainActivity starts MyService, and running that service
 * must re-enable that network. With no connection, no service starts and Wi-Fi goes off.
 */
package com.example.rhxtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Back twice saves the message; the phone goes back to its own network, or Wi-Fi goes off. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
	/** Types a message, presses Back twice and lets the system destroy the finished activity. */
	static void leave(String message) {
		ActivityController<MainActivity> c = Phone.start();
		MainActivity a = c.get();
		((EditText) a.findViewById(R.id.message)).setText(message);
		// The first Back only shows the toast and leaves the activity running. The second one
		// finishes it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", Phone.toast());
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		assertEquals(message, Phone.prefs().getString("editText", null));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "LED.bin").exists());
	}

	@Test
	public void theUsersNetworkIsRejoined() throws Exception {
		WifiConfiguration other = new WifiConfiguration(), home = new WifiConfiguration();
		other.SSID = "\"Cafe\"";
		home.SSID = "\"HomeNet\"";
		Phone.wifi().addNetwork(other);
		// Two networks are saved, so the check shows that the service picks the connected one and
		// not just any network.
		int id = Phone.wifi().addNetwork(home);
		Phone.connect("HomeNet");
		leave("bye");
		Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		// Robolectric records the start request but does not run the service, so it is built from
		// the recorded intent and started by hand.
		Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
		// The id of the network enabled last must be HomeNet's id.
		assertEquals(id, (int) shadowOf(Phone.wifi()).getLastEnabledNetwork().first);
		assertTrue(Phone.wifi().isWifiEnabled());
	}

	@Test
	public void aNetworkThatIsNotSavedEnablesNoOther() throws Exception {
		WifiConfiguration other = new WifiConfiguration();
		other.SSID = "\"Cafe\"";
		int id = Phone.wifi().addNetwork(other);
		// The phone is on a network that has no saved entry, so the only saved network, Cafe, must
		// stay disabled.
		Phone.connect("HomeNet");
		leave("bye");
		Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
		assertFalse(shadowOf(Phone.wifi()).isNetworkEnabled(id));
	}

	@Test
	public void otherwiseWifiGoesOff() throws Exception {
		// No connection was reported here, so no service is started and Wi-Fi is turned off.
		leave("bye");
		assertFalse(Phone.wifi().isWifiEnabled());
		assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
