/*
 * Feeds hand-built incoming SMS broadcasts to the app and checks what they trigger. An activation
 * text starts Main recording and gets an answer. A blank key or a disabled setting starts nothing.
 * A positions text puts buddies on the map. pdu() encodes the sender and body, and receive()
 * broadcasts them and lets the main looper run the receivers. The preferences are written before
 * each receive, so they are in place when the message arrives.
 */
package com.brisatra.movetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.brisatra.movetracker.map.Map;
import com.brisatra.movetracker.map.MapAccess;
import com.brisatra.movetracker.tools.NamedCoord;
import com.brisatra.movetracker.tools.Tools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** An SMS-DELIVER PDU from a number, with a UCS-2 body. */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0x04);
		// The length counts digits, not bytes.
		o.write(from.length());
		o.write(0x91);
		// Digits are packed two to a byte, with the second digit of each pair in the high half. An
		// odd count, such as the 13 digits used below, gets 0xF as the high half of the last byte.
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			o.write(high << 4 | (from.charAt(i) - '0'));
		}
		o.write(0);
		o.write(0x08);
		o.writeBytes(new byte[] { 0x62, 0x21, 0x51, 0x21, 0x43, 0x65, 0x00 });
		// The length byte holds the number of bytes, two per character here, so "go" would give 4.
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		o.write(ud.length);
		o.writeBytes(ud);
		return o.toByteArray();
	}

	void receive(String body) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu("4915112345678", body) });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void activationSmsStartsRecordingAndIsAnswered() {
		prefs.edit().putBoolean("sms_activation", true).putString("sms_activation_key", "GoTrack").commit();
		// The key matches regardless of case and anywhere inside a longer text.
		receive("please gotrack now");
		Intent started = shadowOf(app).getNextStartedActivity();
		Main main = Robolectric.buildActivity(Main.class, started).setup().get();
		assertTrue(main.recording);
		ShadowSmsManager.TextSmsParams answer = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The answer goes back to the sender's number with a leading plus.
		assertEquals("+4915112345678", answer.getDestinationAddress());
		assertEquals(main.getString(R.string.mainActivatedTracking), answer.getText());
	}

	@Test
	public void noKeyOrSettingOffStartsNothing() {
		// A key made only of spaces counts as no key. With the setting off, even a matching text
		// starts nothing.
		prefs.edit().putBoolean("sms_activation", true).putString("sms_activation_key", " ").commit();
		receive("anything");
		prefs.edit().putBoolean("sms_activation", false).putString("sms_activation_key", "go").commit();
		receive("go");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void positionsSmsShowsBuddiesOnMap() {
		prefs.edit().putBoolean("sms_tracking_activation", true).commit();
		Robolectric.buildActivity(Main.class).setup();
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		// Each entry ends with <br> and its fields are split by semicolons. A decimal comma is
		// read as a point, so 48,2 becomes 48.2.
		receive("POSITIONS:anna;48,2;11,6<br>ben;48.3;11.7<br>");
		assertEquals(2, MapAccess.buddies(map).size());
		assertEquals(48.2, MapAccess.buddies(map).get("anna").getPos().getLatitude(), 1e-9);
		assertTrue(MapAccess.buddies(map).get("ben").getAlive());
	}

	@Test
	public void parseWebPageKeepsCompleteEntries() {
		// The newline before the second entry is dropped from its name. An entry without
		// coordinates is kept with a null position. The final text, which has no closing <br>, is
		// not counted, which leaves two entries.
		ArrayList<NamedCoord> coords = Tools.parseWebPage("anna;48,25;11,5<br>\ncarl;48<br>ben;1;2");
		assertEquals(2, coords.size());
		assertEquals("anna", coords.get(0).getName());
		assertEquals(11.5, coords.get(0).getPos().getLongitude(), 1e-9);
		assertNull(coords.get(1).getPos());
		assertEquals("carl", coords.get(1).getName());
	}
}
