/*
 * Fills the radio's scan list, opens the module list with the select button and picks an entry,
 * then waits for the saved network the app adds. When the radio reports the connection, the
 * module's name must show. If it does not report one, a password prompt appears, and the password
 * typed there is saved and used for a new network.
 */
package com.example.rhxtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

/** Choosing a module from the scan list and joining it with its saved password. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
	static void scanList(String... ssids) {
		java.util.List<android.net.wifi.ScanResult> list = new java.util.ArrayList<>();
		// Each result has the same BSSID, WPA2-PSK capabilities, -50 dBm and 2412 MHz. Only the
		// SSID differs.
		for (String ssid : ssids)
			list.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412));
		shadowOf(Phone.wifi()).setScanResults(list);
	}


	/** The saved network that the app added for ssid, once it is there. */
	static WifiConfiguration network(String ssid, String key) throws InterruptedException {
		// A one-element array lets the lambda record the match. The SSID and key are compared in
		// the double quotes the saved configuration uses.
		WifiConfiguration[] found = new WifiConfiguration[1];
		Phone.await(() -> {
			for (WifiConfiguration c : Phone.wifi().getConfiguredNetworks())
				if (c.SSID.equals("\"" + ssid + "\"") && ("\"" + key + "\"").equals(c.preSharedKey))
					found[0] = c;
			return found[0] != null;
		}, 3000);
		return found[0];
	}

	/** Select, then the module at position which; returns the offered names. */
	static CharSequence[] choose(MainActivity a, int which) {
		a.findViewById(R.id.select).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The offered names are read before the click, while the dialog still holds them.
		CharSequence[] items = shadowOf(list).getItems();
		shadowOf(list).clickOnItem(which);
		return items;
	}

	@Test
	public void everyModuleIsOfferedAndJoinedWithTheDefaultPassword() throws Exception {
		scanList("RHX-01", "", "Home", "RHX-02");
		MainActivity a = Phone.start().get();
		// The empty name and "Home" are left out, and the order is kept, so position 1 is
		// "RHX-02".
		assertEquals(Arrays.asList("RHX-01", "RHX-02"), Arrays.asList(choose(a, 1)));
		// With no password saved for the module, "12345678" is used.
		WifiConfiguration c = network("RHX-02", "12345678");
		assertNotNull(c);
		assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		// The name and the toast appear only after the radio reports the connection.
		Phone.connect("RHX-02");
		TextView name = a.findViewById(R.id.wifiname);
		assertTrue(Phone.await(() -> "RHX-02".equals(name.getText().toString()), 3000));
		assertEquals("已连接！", Phone.toast());
	}

	@Test
	public void aShortPasswordIsPaddedAndATimeoutAsksForANewOne() throws Exception {
		// The saved "abc" is padded with '~' to eight characters before it is used as the key.
		Phone.prefs().edit().putString("RHX-01", "abc").commit();
		scanList("RHX-01");
		MainActivity a = Phone.start().get();
		choose(a, 0);
		assertNotNull(network("RHX-01", "abc~~~~~"));
		// No connection is reported here, so within 15 s the app asks for a password.
		assertTrue(Phone.await(() -> "输入密码：".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 15000));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.inputpassword)).setText("87654321");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// The password typed at the prompt replaces the saved one, unpadded since it already has
		// eight characters, and a network with it is added.
		assertEquals("87654321", Phone.prefs().getString("RHX-01", null));
		assertNotNull(network("RHX-01", "87654321"));
		Phone.connect("RHX-01");
		TextView name = a.findViewById(R.id.wifiname);
		assertTrue(Phone.await(() -> "RHX-01".equals(name.getText().toString()), 3000));
	}
}
