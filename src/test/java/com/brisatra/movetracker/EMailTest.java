/*
 * Runs a GreenMail server with smtp and smtps on the loopback address and sends mail through it.
 * One test drives the e-mail menu item of Main, and one drives SMTPSender directly through its
 * result strings, which are "OK!" or a text starting with the kind of problem. The servers start
 * before each test and stop after it, and the received messages are counted across all sends in a
 * test.
 */
package com.brisatra.movetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brisatra.movetracker.tools.SMTPSender;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

// GreenMail's smtps server needs the JDK's TLS provider rather than Conscrypt
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class EMailTest {
	GreenMail greenMail;

	@Before
	public void setUp() {
		// Ports 25 and 465 are the standard smtp and smtps ports; the sender is pointed at
		// "localhost" and reaches these.
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", "smtp"),
				new ServerSetup(465, "127.0.0.1", "smtps") });
		greenMail.start();
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void menuMailsLastPositionToReceivers() throws Exception {
		// The preferences are committed before the activity is built; sendEMail reads them only
		// when the menu item runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email_sender", "me@localhost").putString("email_receiver", "anna@localhost, ben@localhost")
				.putString("smtp_server", "localhost").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.item04));
		// Before any fix, the menu item only shows the no-location toast and sends nothing.
		assertEquals(main.getString(R.string.mainNoLocation), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.Button01).performClick();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// One simulated fix, delivered once the main looper is idled, gives sendEMail a last
		// position.
		shadowOf(lm).simulateLocation(MainTest.fix(48.137, 11.575, 520, 1700000000000L));
		shadowOf(Looper.getMainLooper()).idle();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.item04));
		// The mail goes out from a background task, so the test polls for up to 100 × 100 ms,
		// idling the looper each time so that onPostExecute can post its toast.
		for (int i = 0; i < 100 && !main.getString(R.string.mainEMailSended).equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(main.getString(R.string.mainEMailSended), ShadowToast.getTextOfLatestToast());
		// GreenMail stores one message per recipient, so two receivers give two.
		assertEquals(2, greenMail.getReceivedMessages().length);
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("anna@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		// The first address in the receiver list becomes TO and the next one CC.
		assertEquals("ben@localhost", mail.getRecipients(Message.RecipientType.CC)[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("48.137 11.575"));
		// Stopping closes the log and removes the location listener before the test ends.
		main.findViewById(R.id.Button02).performClick();
	}

	@Test
	public void senderBranches() throws Exception {
		SMTPSender sender = new SMTPSender();
		assertEquals("OK!", sender.sendMail("me@localhost", "anna@localhost", "localhost", "", "", "s", "one receiver"));
		MimeMessage plain = greenMail.getReceivedMessages()[0];
		// With a single receiver, the mail carries no CC header at all.
		assertEquals(null, plain.getRecipients(Message.RecipientType.CC));
		// a changed server setting is used, not the first one
		assertTrue(sender.sendMail("me@localhost", "anna@localhost", "nohost.invalid", "", "", "s", "x")
				.startsWith("Messaging problem: "));
		// a blank entry between two receivers is skipped
		assertEquals("OK!", sender.sendMail("me@localhost", "anna@localhost, ,ben@localhost", "localhost", "", "", "s", "two"));
		// Index 1 is the first of the two new messages, since the failed send added none.
		assertEquals("ben@localhost", greenMail.getReceivedMessages()[1].getRecipients(Message.RecipientType.CC)[0].toString());

		// Registers the account that the credentialed sends log in with.
		greenMail.setUser("me@localhost", "me", "secret");
		SSLContext saved = SSLContext.getDefault();
		// This context accepts any server certificate, so the client connects to GreenMail's own
		// certificate on smtps; the default is put back in finally, so other tests see the usual
		// one.
		SSLContext trustGreenMail = SSLContext.getInstance("TLS");
		trustGreenMail.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		SSLContext.setDefault(trustGreenMail);
		try {
			assertEquals("OK!", sender.sendMail("me@localhost", "ben@localhost", "localhost", "me", "secret", "s", "over smtps"));
			// Substring 0 to 26 is exactly the length of "Authentification problem: ".
			assertEquals("Authentification problem: ",
					sender.sendMail("me@localhost", "ben@localhost", "localhost", "me", "wrong", "s", "x").substring(0, 26));
		} finally {
			SSLContext.setDefault(saved);
		}
		// One plain mail, two from the receiver list and one over smtps make four; the two failed
		// sends added none.
		assertEquals(4, greenMail.getReceivedMessages().length);

		greenMail.stop();
		// With the servers stopped, the sender reports a failed connection instead of throwing.
		assertTrue(sender.sendMail("me@localhost", "anna@localhost", "localhost", "", "", "s", "x")
				.startsWith("Messaging problem: Couldn't connect to host"));
	}
}
