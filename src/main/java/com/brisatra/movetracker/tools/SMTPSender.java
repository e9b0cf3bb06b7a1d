/*
 * Sends one plain-text mail through a given SMTP server and reports the outcome as a string
 * instead of throwing. The first address in a comma-separated receiver list goes to TO and the
 * rest go to CC. With a username and password set, it authenticates over an explicit "smtps"
 * transport; otherwise it uses the static Transport.send.
 */
package com.brisatra.movetracker.tools;

import android.util.Log;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SMTPSender {

	private final static String TAG = "SMTPSender";

	public String sendMail(String email_sender, String email_receiver,
			String smtp_server, String username, String password,
			String subject, String message) {

		Boolean mailAuthentification;
		String resultStr;

		// This check runs before the try, so a null username or password throws
		// NullPointerException to the caller instead of producing an error string.
		if ((!username.equals(""))
				&& (!password.equals(""))) {
			mailAuthentification = true;
		} else {
			mailAuthentification = false;
		}

		try {
			// Stays "OK!" only when no exception occurs; each catch below overwrites it with the
			// error text.
			resultStr = "OK!";

			Properties props = new Properties();

			props.put("mail.smtp.host", smtp_server);
			// Passes "true" or "false" from the Boolean, matching the choice of transport below.
			props.put("mail.smtp.auth", mailAuthentification.toString());

			Session session = Session.getInstance(props);

			Message msg = new MimeMessage(session);

			InternetAddress from = new InternetAddress(email_sender);
			msg.setFrom(from);

			StringTokenizer stk;
			stk = new StringTokenizer(email_receiver, ",");

			// first receiver goes to TO, all others to CC
			InternetAddress[] address = new InternetAddress[1];
			// Sized from all tokens, blank ones included; for "a@x, ,b@y" there are 3 tokens, so
			// ccAddress has 2 slots, i ends at 2, and CC gets only the first slot.
			InternetAddress[] ccAddress = new InternetAddress[stk.countTokens() - 1];
			String TokReceiver;
			int i = 0;
			while (stk.hasMoreTokens()) {
				TokReceiver = stk.nextToken().trim();

				if (!TokReceiver.equals("")) {
					if (i == 0) {
						address[i] = new InternetAddress(TokReceiver);
					} else {
						ccAddress[i - 1] = new InternetAddress(TokReceiver);
					}
					i++;
				}

			}

			// The array holds exactly one slot, so only the first non-empty receiver is placed in
			// TO.
			msg.setRecipients(Message.RecipientType.TO, address);

			// CC is set only when at least two non-empty receivers were found; blank entries leave
			// no slot.
			if (i > 1) {
				msg.setRecipients(Message.RecipientType.CC, Arrays.copyOf(ccAddress, i - 1));
			}

			msg.setSubject(subject);
			msg.setContent(message, "text/plain");

			if (mailAuthentification) {
				// Must run before sendMessage, which unlike Transport.send does not update the
				// headers itself.
				msg.saveChanges();
				Transport tr;
				tr = session.getTransport("smtps");
				try {
					// The server name is passed again here because this path connects explicitly
					// with the credentials instead of relying on session properties.
					tr.connect(smtp_server, username, password);
					tr.sendMessage(msg, msg.getAllRecipients());
				} finally {
					// Closes the connection even when connect or sending throws; the exception
					// still reaches the catches below.
					tr.close();
				}
			} else {
				Transport.send(msg);
			}

		} catch (SendFailedException e) {
			// SendFailedException and AuthenticationFailedException are subclasses of
			// MessagingException, so they must be caught before it to get their own text.
			resultStr = "Send problem: " + e.getMessage();
			Log.e(TAG, resultStr);
		} catch (AuthenticationFailedException e) {
			resultStr = "Authentification problem: " + e.getMessage();
			Log.e(TAG, resultStr);
		} catch (MessagingException e) {
			resultStr = "Messaging problem: " + e.getMessage();
			Log.e(TAG, resultStr);
		} catch (Exception e) {
			// Catches everything else, including runtime exceptions from building the addresses or
			// the recipient arrays.
			resultStr = e.toString();
			Log.e(TAG, resultStr);
		}

		return resultStr;

	}

}
