/*
 * Exercises live tracking end to end against a stub position server on port 80. The fixes go from
 * Main through the shared stack and the bound PositionSenderService to the server, and the replies
 * come back as buddies on the map and toasts. The tests also cover how the sender keeps fixes
 * while the server refuses them, that only one sender thread runs, and how parseWebPage2 reads a
 * reply.
 */
package com.brisatra.movetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brisatra.movetracker.map.Map;
import com.brisatra.movetracker.map.MapAccess;
import com.brisatra.movetracker.tools.BuddyEntry;
import com.brisatra.movetracker.tools.MessageEntry;
import com.brisatra.movetracker.tools.Tools;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest {
	StubServer server;
	PositionSenderService service;

	@Before
	public void setUp() throws Exception {
		// A new stub server per test, so positions from one test do not leak into another.
		server = new StubServer(80, new File("."));
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(PositionSenderService.class).create().get();
		// Registers the service's binder, so that Main's bindService gets this very service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PositionSenderService.class),
				service.onBind(null));
	}

	@After
	public void tearDown() {
		// Stops the sender timer before the server, so no request is in flight against a closed
		// port afterwards.
		service.stopTimer();
		server.stop();
	}

	/**
	 * Polls for up to 200 × 50 ms, idling the main looper so broadcasts and posted work run, then
	 * idles once more and asserts the condition.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void sendsFixesAndShowsBuddyOnMap() throws Exception {
		// Writes anna's position to the stub server directly, so later replies list her as a
		// buddy.
		new PositionSenderService().getUrlData("http://positions.example:80/geo_rbl/jsp/PosWrite7.jsp?sendkey=anna&lat=48.2&lon=11.6");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("livetracking", true).putString("sendkey", "me").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		main.findViewById(R.id.Button01).performClick();
		// Idling delivers the service connection, which hands over the key and the stack and
		// starts the timer.
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 2; i++) {
			shadowOf(lm).simulateLocation(MainTest.fix(48.1 + i * 0.01, 11.5, 500, 1700000000000L + i * 10000));
			shadowOf(Looper.getMainLooper()).idle();
			// An empty stack means this fix has been sent; waiting before the next fix sends the
			// fixes one at a time.
			waitFor(() -> main.logDataSendStack.isEmpty());
		}
		// The stub keeps the latest fix per key: the second one, at 48.1 + 0.01.
		assertEquals("48.11", server.positions.get("me")[0]);
		waitFor(() -> MapAccess.buddies(map).containsKey("anna"));
		assertEquals(48.2, MapAccess.buddies(map).get("anna").getPos().getLatitude(), 1e-9);
		// TextView07 shows the server reply followed by the queue length.
		assertTrue(((TextView) main.findViewById(R.id.TextView07)).getText().toString().startsWith("OK!"));
		main.findViewById(R.id.Button02).performClick();
	}

	@Test
	public void senderKeepsQueueUntilServerAccepts() throws Exception {
		Stack<LogData> stack = new Stack<LogData>();
		LogData l = new LogData();
		l.location = MainTest.fix(48.1, 11.5, 500, 1700000000000L);
		stack.push(l);
		service.setPositionStack(stack);
		service.setSendKey("");
		service.startTimer();
		// An empty send key gets a reply containing "Wrong", and the fix stays queued.
		waitFor(() -> service.getLastWebPage().contains("Wrong"));
		assertEquals(1, service.getQueueLength());
		server.stop();
		service.setSendKey("me");
		// With the server down, the reply starts with "Problem", and the fix is still kept.
		waitFor(() -> service.getLastWebPage().startsWith("Problem"));
		assertEquals(1, service.getQueueLength());
		// The running timer picks up both the new key and the restarted server, and the queue
		// drains.
		server = new StubServer(80, new File("."));
		waitFor(() -> service.getQueueLength() == 0);
		assertEquals("48.1", server.positions.get("me")[0]);
	}

	@Test
	public void oneSenderThreadAndNoResendLoopOnUnknownReply() throws Exception {
		server.stop();
		List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		String[] reply = { "OK!\n" };
		// A plain HTTP server replaces the stub on port 80, so every request can be recorded and
		// the reply changed later through reply[0].
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getQuery());
			try {
				// The 20 ms delay widens the window in which two sender threads would overlap.
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, reply[0].length());
			exchange.getResponseBody().write(reply[0].getBytes());
			exchange.close();
		});
		http.start();
		try {
			Stack<LogData> stack = new Stack<LogData>();
			for (int i = 0; i < 10; i++) {
				LogData l = new LogData();
				l.location = MainTest.fix(48 + i, 11.5, 500, 1700000000000L);
				stack.push(l);
			}
			service.setPositionStack(stack);
			service.setSendKey("me");
			// onStartCommand followed by startTimer must still leave a single sender running.
			service.onStartCommand(null, 0, 0);
			service.startTimer();
			waitFor(() -> stack.isEmpty());
			// each fix sent once, by one thread
			assertEquals(10, requests.size());
			// The latitudes 48 to 57 differ, so ten distinct queries mean each fix went out
			// exactly once.
			assertEquals(10, new java.util.HashSet<String>(requests).size());

			reply[0] = "Service unavailable\n";
			LogData l = new LogData();
			l.location = MainTest.fix(47, 11.5, 500, 1700000000000L);
			stack.push(l);
			// An unknown reply keeps the fix; in 1.5 s at most three more requests may arrive.
			Thread.sleep(1500);
			// tried again about once a second, not in a tight loop
			assertTrue(requests.size() <= 13);
			assertEquals(1, stack.size());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void messagesShowAsToasts() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent i = new Intent("com.brisatra.movetracker.GPS_POSITION");
		i.putExtra("webpage", "OK!\n1;anna;see you at the lake\n");
		// Sent straight to Main's receiver, without a bound service, so the queue length shows 0.
		main.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("anna: see you at the lake", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parseWebPage2ReadsBuddiesAndMessages() {
		ArrayList<BuddyEntry> buddies = new ArrayList<BuddyEntry>();
		ArrayList<MessageEntry> messages = new ArrayList<MessageEntry>();
		// The reply holds a header line, an empty line, two buddies (one with a decimal comma and
		// one without an alive field), an unknown line type, one message, and a final "cut" line
		// with no line end that yields no buddy.
		Tools.parseWebPage2("OK!\n\n0;anna;48,5;11.25;1\n0;ben;47;11\n2;skipped\n1;anna;hi\n0;cut;1;2;1", buddies, messages);
		assertEquals(2, buddies.size());
		assertEquals(48.5, buddies.get(0).getPos().getLatitude(), 1e-9);
		assertTrue(buddies.get(0).getAlive());
		// A buddy line without the fifth field counts as not alive.
		assertEquals(false, buddies.get(1).getAlive());
		assertEquals(1, messages.size());
		assertEquals("hi", messages.get(0).getMessage());
	}
}
