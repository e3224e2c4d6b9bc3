/*
 * Drives the chat MIDlet through whole user jobs with soft keys, arrow keys and the editor, while
 * the inherited harness plays the proxy: send pushes stanzas down the 8087 socket and received
 * collects every character the phone writes up on 8089. Each test starts on the account selector
 * with cb_msn focused, and most first call connectNewUser to reach the main screen as user u1.
 * Checks then read the UI tree by component name, the Profile and roster record stores, and
 * ChatMidlet's static fields.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import chat.ChatMidlet;

/** One test a job, driven with the keys and the editor as a user does. */
public class JobsTest extends ChatHarness {
	private static final String ANN = "ann%hotmail.com@msn";
	private static final String BOB = "bob%hotmail.com@msn";

	/**
	 * Waits until a component named by the sender's jid exists, so the next step already sees the
	 * contact listed.
	 */
	private void presence(String from, String body) throws Exception {
		sendAndWait("<presence from='" + from + "'>" + body + "</presence>", () -> ui.findByName(from) != null);
	}

	/**
	 * Copies a picture from the demo resources byte by byte until read gives -1.
	 */
	private byte[] resource(String name) throws Exception {
		InputStream in = getClass().getResourceAsStream("/thinlet/midp/demo/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) {
			out.write(c);
		}
		return out.toByteArray();
	}

	@Test
	public void startShowsSplashThenAccountSelector() throws Exception {
		// The splash's second item carries the animation_finished action, and by now the splash
		// has no parent, so it is off screen.
		assertEquals("animation_finished", ui.getAction(ui.getItems(splash)[1], "action"));
		assertNull(ui.getParent(splash));
		assertSame(ui.findByName("cb_msn"), ui.focusOwner);
	}

	@Test
	public void connectAsNewUser() throws Exception {
		connectNewUser();
		String sent = received.toString();
		// A new user makes the phone ask for generate_user first, then register the MSN account,
		// then log in to MSN, all in one run.
		assertTrue(sent, sent.contains("<generate_user/><register transport='msn' uname='alice' pass='secret'/><loginmsn/>"));
		assertEquals("u1", ChatMidlet.uName);
		// The bajtaup answer's u1 and p1 land in Profile records 5 and 6, which
		// connectAgainWithStoredCredentials then relies on.
		assertEquals("u1", record(5));
		assertEquals("p1", record(6));
		// The roster sits two levels below mainScreen.
		assertSame(ui.mainScreen, ui.getParent(ui.getParent(ui.findByName("roster"))));
	}

	@Test
	public void connectAgainWithStoredCredentials() throws Exception {
		// With no account box ticked, the right soft key must not connect.
		rightSoft();
		assertNull("nothing ticked: no connection", ChatMidlet.jabber);
		fire();
		rightSoft();
		edit("ab");
		down();
		edit("cd");
		menu(0);
		// A two-character name is refused: the login form (untf) stays open and profile 0 keeps no
		// name.
		assertNotNull("two characters are not saved", ui.findByName("untf"));
		assertNull(ChatMidlet.getName(0));

		System.setProperty("proxy.host", "127.0.0.2");
		try {
			up();
			edit("alice");
			down();
			edit("s&cret");
			menu(0);
			waitUntil(() -> ui.findByName("message") != null);
		} finally {
			System.setProperty("proxy.host", "127.0.0.1");
		}
		assertTrue(text("message").startsWith("RUN open"));
		// The left soft key dismisses the error and goes back to the account selector with no
		// client left.
		leftSoft();
		assertNotNull(ui.findByName("cb_msn"));
		assertNull(ChatMidlet.jabber);

		// Writing records 5 and 6 directly makes the restarted program a known user, so it sends
		// login instead of generate_user; the quote and ampersand in the stored values must arrive
		// as &apos; and &amp;.
		RecordStore store = RecordStore.openRecordStore("Profile", false);
		store.setRecord(5, "bob".getBytes(), 0, 3);
		store.setRecord(6, "p'w".getBytes(), 0, 3);
		store.closeRecordStore();
		restart();
		fire();
		rightSoft();
		answerSync();
		await("<login uname='bob' pass='p&apos;w'/><register transport='msn' uname='alice' pass='s&amp;cret'/><loginmsn/>");
	}

	@Test
	public void rosterAndPresence() throws Exception {
		connectNewUser();
		// An away presence keeps the contact enabled; unavailable disables it and sets its action
		// to addpnix.
		presence(ANN, "<show>away</show><status>out</status>");
		Object ann = ui.findByName(ANN);
		assertEquals("ann@hotmail.com", ui.getString(ann, "text"));
		assertTrue(ui.getBoolean(ann, "enabled"));
		sendAndWait("<presence from='" + ANN + "' type='unavailable'/>", () -> !ui.getBoolean(ann, "enabled"));
		assertEquals("addpnix", ui.getAction(ann, "action"));
		// A jid with no % gateway form is listed under the jid itself.
		presence("msn.chatserver.example", "");
		assertEquals("msn.chatserver.example", text("msn.chatserver.example"));
		presence(BOB, "");
		// A presence from the phone's own full jid with a resource is not listed, so the roster
		// holds four: ANN, the server, BOB and carl.
		send("<presence from='" + ChatMidlet.jabber.fullJid + "/mobile'/>");
		presence("carl%hotmail.com@msn", "");
		assertNull("own presence is not listed", ui.findByName(ChatMidlet.jabber.fullJid));
		assertEquals(4, count(ui.findByName("roster")));

		// After saving and restarting, the fourth item down on the account selector turns
		// showOffline on, and three ups return to cb_msn.
		ui.saveRoster();
		restart();
		down();
		down();
		down();
		fire();
		assertTrue(ui.showOffline);
		up();
		up();
		up();
		fire();
		rightSoft();
		answerSync();
		// No bajtaup is needed here because the credentials are stored; the saved roster comes
		// back with BOB disabled before any presence for him.
		sendAndWait("<iq type='result' id='auth'/><bajtai type='regmsn'/>", () -> ui.findByName("roster") != null);
		waitUntil(() -> count(ui.findByName("roster")) == 4);
		assertFalse(ui.getBoolean(ui.findByName(BOB), "enabled"));
	}

	@Test
	public void chat() throws Exception {
		connectNewUser();
		// Fire on the focused roster contact opens its chat list, named "l" plus the jid, and
		// focuses it.
		presence(ANN, "<show>chat</show>");
		fire();
		assertSame(ui.findByName("l" + ANN), ui.focusOwner);
		rightSoft();
		// Markup characters in the composer are escaped on the wire but shown unescaped in the
		// chat list.
		midlet.composer.setString("a<b>&'c'");
		midlet.commandAction(midlet.sendCommand, midlet.composer);
		await("<message to='" + ANN + "' type='chat'><body>a&lt;b&gt;&amp;&apos;c&apos;</body></message>");
		assertEquals("a<b>&'c'", itemText(ui.findByName("l" + ANN), 0));

		// A message from BOB's /pc resource goes to the chat named after BOB's bare jid and takes
		// the focus.
		sendAndWait("<message from='" + BOB + "/pc' type='chat'><body>hey</body></message>", () -> count(ui.findByName("l" + BOB)) == 1);
		assertEquals("hey", itemText(ui.findByName("l" + BOB), 0));
		assertSame(ui.findByName("l" + BOB), ui.focusOwner);
		// Menu item 0 closes the focused chat: BOB's p and t components go and focus falls back to
		// ANN's chat; left and right then move between roster and chat.
		menu(0);
		assertNull(ui.findByName("p" + BOB));
		assertNull(ui.findByName("t" + BOB));
		assertSame(ui.findByName("l" + ANN), ui.focusOwner);
		left();
		assertSame(ui.findByName("roster"), ui.focusOwner);
		right();
		assertSame(ui.findByName("l" + ANN), ui.focusOwner);
	}

	@Test
	public void linkDownload() throws Exception {
		connectNewUser();
		// Down then fire on the link asks the proxy for it with socketget; the answer is a header
		// giving the length, then exactly that many bytes.
		sendAndWait("<message from='" + ANN + "' type='chat'><body>http://example.org/a.png</body></message>", () -> count(ui.findByName("l" + ANN)) == 1);
		down();
		fire();
		await("<socketget url='http://example.org/a.png'/>");
		byte[] png = resource("online.png");
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(("<socketget length='" + png.length + "'/>").getBytes());
		answer.write(png);
		send(answer.toByteArray());
		waitUntil(() -> ui.getIcon(ui.downloadLabel, "icon") != null);
		leftSoft();
		// The left soft key leaves the download view for the main screen.
		assertSame(ui.mainScreen, ui.getParent(ui.getParent(ui.focusOwner)));

		fire();
		// Fetching again and answering with length 0 shows INVALID URL.
		sendAndWait("<socketget length='0'/>", () -> "INVALID URL".equals(ui.getString(ui.downloadLabel, "text")));
	}

	@Test
	public void sendImage() throws Exception {
		// The temp file holds splash.png as the camera's scene; menu item 1 in a chat opens the
		// camera canvas and FIRE takes the snapshot.
		File picture = File.createTempFile("scene", ".png");
		Files.write(picture.toPath(), resource("splash.png"));
		System.setProperty("camera.image", picture.getPath());
		connectNewUser();
		presence(ANN, "");
		fire();
		menu(1);
		waitUntil(() -> midlet.display.getCurrent() instanceof VideoCanvas);
		Canvas camera = (Canvas) midlet.display.getCurrent();
		((VideoCanvas) camera).keyPressed(camera.getKeyCode(Canvas.FIRE));
		assertEquals("Image size : " + ui.pendingImage.length + " B", ui.getString(ui.getItems(ui.popup)[1], "text"));
		byte[] image = ui.pendingImage;
		rightSoft();
		// The image goes raw inside CDATA; the harness appends each received byte as one char, so
		// decoding as ISO-8859-1 maps byte for byte to what arrives.
		await("<mobile_image to='" + ANN + "'><![CDATA[" + new String(image, "ISO-8859-1") + "]]></mobile_image>");
		waitUntil(() -> ui.popup == null && ui.getParent(ui.mainScreen) != null);

		// With the output stream closed, the next image send must fail and report a message
		// starting with SEND IMAGE.
		ChatMidlet.jabber.output.close();
		menu(1);
		waitUntil(() -> midlet.display.getCurrent() instanceof VideoCanvas);
		camera = (Canvas) midlet.display.getCurrent();
		((VideoCanvas) camera).keyPressed(camera.getKeyCode(Canvas.FIRE));
		rightSoft();
		waitUntil(() -> String.valueOf(text("message")).startsWith("SEND IMAGE"));
	}

	@Test
	public void addAndRemoveContact() throws Exception {
		connectNewUser();
		presence(ANN, "");
		menu(1);
		edit("dan@hotmail.com");
		down();
		edit("Dan");
		down();
		fire();
		menu(0);
		await("<presence type='subscribe' to='dan%hotmail.com@msn' ><status>  </status><priority>-1</priority></presence>");
		await("<iq type='set'><query xmlns='jabber:iq:roster'><item jid='dan%hotmail.com@msn' name='Dan'></item></query></iq>");
		assertNotNull(ui.getParent(ui.mainScreen));

		// Menu item 2 removes the focused contact ANN; with no contact left, openChats becomes
		// null.
		menu(2);
		await("<item jid='" + ANN + "' subscription='remove'></item>");
		assertNull(ui.findByName(ANN));
		assertNull(ui.openChats);
	}

	@Test
	public void subscriptionRequest() throws Exception {
		connectNewUser();
		presence(ANN, "");
		// Two requests queue; the dialog shows the first one, carl, with the allow button focused.
		sendAndWait("<presence from='carl%x.com@msn' type='subscribe'/><presence from='dave%x.com@msn' type='subscribe'/>",
				() -> ui.subscriptionRequests.size() == 2);
		assertSame(ui.findByName("b_alow"), ui.focusOwner);
		assertEquals("carl%x.com@msn", text("lsubfrom"));
		fire();
		// Allowing answers subscribed and subscribes back, then the dialog moves to dave instead
		// of listing carl.
		await("<presence type='subscribed' to='carl%x.com@msn' /><presence type='subscribe' to='carl%x.com@msn' />");
		assertEquals("the next request, not the contact", "dave%x.com@msn", text("lsubfrom"));

		// Down to the deny button sends unsubscribed; with the queue empty the dialog closes, and
		// openChats still holds only ANN.
		down();
		fire();
		await("<presence type='unsubscribed' to='dave%x.com@msn' />");
		assertNull(ui.subscribeDialog);
		assertNull(ui.findByName("lsubfrom"));
		assertArrayEquals(new String[] { ANN }, ui.openChats);
	}

	@Test
	public void groupChat() throws Exception {
		connectNewUser();
		// A conference invite opens the chat lroom@msn and the phone joins under the profile name
		// alice.
		sendAndWait("<conference id='room@msn'/>", () -> ui.findByName("lroom@msn") != null);
		await("<presence to='room@msn/alice'/>");
		sendAndWait("<presence from='room@msn/ann'/>", () -> ui.find(ui.find(ui.roomTree, "room@msn"), "ann") != null);
		// A groupchat message adds two items: the sender's nick, in its occupant colour, then the
		// body.
		sendAndWait("<message from='room@msn/ann' type='groupchat'><body>hi all</body></message>", () -> count(ui.findByName("lroom@msn")) == 2);
		Object list = ui.findByName("lroom@msn");
		assertEquals("ann", itemText(list, 0));
		assertEquals(ChatUi.occupantColours[1], ui.getColour(ui.getItems(list)[0], "colour"));
		assertEquals("hi all", itemText(list, 1));
		sendAndWait("<presence from='room@msn/ann' type='unavailable'/>", () -> ui.find(ui.find(ui.roomTree, "room@msn"), "ann") == null);

		// With ANN and BOB online, a new conference is started from the chat's menu; its generated
		// jid is read from the first x element sent, and each online contact must get an
		// invitation naming that room.
		presence(ANN, "");
		presence(BOB, "");
		left();
		fire();
		menu(2);
		down();
		fire();
		String sent = await("<x jid='r");
		int room = sent.indexOf("<x jid='") + 8;
		String newRoom = sent.substring(room, sent.indexOf('\'', room));
		await("to='" + ANN + "'><body>Join the IM7 conference</body><x jid='" + newRoom + "'");
		await("to='" + BOB + "'><body>Join the IM7 conference</body><x jid='" + newRoom + "'");
		assertNotNull(ui.findByName("l" + newRoom));
	}

	@Test
	public void gatewayNoticeAsksForTheAccountAgain() throws Exception {
		connectNewUser();
		// A bajtae notice for msn clears the stored MSN password and reopens the login form so the
		// account is entered again and re-registered.
		sendAndWait("<bajtae type='msn'/>", () -> ui.findByName("untf") != null);
		assertEquals("MSN user data", text("capt_text"));
		assertNull(ChatMidlet.getPass(0));
		edit("alice2");
		down();
		edit("secret2");
		menu(0);
		await("<register transport='msn' uname='alice2' pass='secret2'/>");
		assertNotNull(ui.getParent(ui.mainScreen));
	}

	@Test
	public void settings() throws Exception {
		// The property offers two encodings; in settings, down then fire picks jpeg, which is
		// saved to record 7 and read back into snapshot_encoding after a restart.
		System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
		try {
			menu(1);
			down();
			fire();
			rightSoft();
			assertEquals("encoding=jpeg", record(7));
			restart();
			assertEquals("encoding=jpeg", ChatMidlet.snapshot_encoding);
			menu(1);
			assertTrue(ui.getBoolean(ui.findByName("encoding=jpeg"), "selected"));
			rightSoft();

			// Without the property the settings screen has nothing to focus, and the right soft
			// key returns to the account selector.
			System.getProperties().remove("video.snapshot.encodings");
			menu(1);
			assertNull(ui.focusOwner);
			rightSoft();
			assertNotNull(ui.findByName("cb_msn"));
		} finally {
			// snapshot_encoding is static and survives into the next test, so it is reset here.
			ChatMidlet.snapshot_encoding = null;
			System.getProperties().remove("video.snapshot.encodings");
		}
	}

	@Test
	public void clearDataBackgroundKeepAliveAndQuit() throws Exception {
		enterMsnAccount();
		answerSync();
		await("<loginmsn/>");
		// The right soft key disconnects while record 1 still holds alice; menu item 0 then clears
		// the data back to an empty MSN profile and "no" in record 5.
		rightSoft();
		assertNull(ChatMidlet.jabber);
		assertTrue(record(1).contains("alice"));
		menu(0);
		assertEquals("type='msn' name='' pass='' registered=''", record(1));
		assertEquals("no", record(5));

		connectNewUser();
		// Menu item 3 sends the program to the background; an incoming message must resume it and
		// bring the canvas back, checked after the display drains its queued changes.
		menu(3);
		assertTrue(midlet.paused);
		sendAndWait("<message from='" + ANN + "' type='chat'><body>wake</body></message>", () -> count(ui.findByName("l" + ANN)) == 1);
		assertFalse(midlet.paused);
		assertSame(ui, current());
		rightSoft();
		waitUntil(() -> midlet.display.getCurrent() == midlet.composer);
		// A message arriving while composing must not take the composer off the display.
		sendAndWait("<message from='" + ANN + "' type='chat'><body>again</body></message>", () -> count(ui.findByName("l" + ANN)) == 2);
		assertSame("the composer stays", midlet.composer, current());
		midlet.commandAction(midlet.sendCommand, midlet.composer);

		presence(ANN, "");
		// Running the keep-alive task by hand sends refresh; refreshed stays false until the proxy
		// echoes refresh.
		new KeepAliveTask(midlet).run();
		await("<refresh/>");
		assertFalse(ChatMidlet.refreshed);
		sendAndWait("<refresh/>", () -> ChatMidlet.refreshed);

		ui.setName(ui.mainScreen, "contacts");
		// The right soft key here quits: the canvas is gone and the roster store holds ANN.
		rightSoft();
		assertNull(ChatMidlet.canvas);
		RecordStore roster = RecordStore.openRecordStore("roster", false);
		assertTrue(new String(roster.getRecord(1), "UTF-8").contains(ANN));
		roster.closeRecordStore();
	}

	@Test
	public void iqQueries() throws Exception {
		connectNewUser();
		// A version query is answered with the name mobber and the query's id.
		send("<iq type='get' id='v1' from='" + ANN + "'><query xmlns='jabber:iq:version'/></iq>");
		await("<iq type='result' id='v1' to='" + ANN + "'><query xmlns='jabber:iq:version'><name>mobber</name>");

		// A reg2 result from the gateway marks profile 0 registered, also in record 1, and
		// subscribes the user's jid to the gateway.
		send("<iq type='result' id='reg2' from='msn.chatserver.example'/>");
		await("<presence type='subscribe' from='u1@chatserver.example' to='msn.chatserver.example'/>");
		assertTrue(ChatMidlet.getReg(0));
		assertTrue(record(1).contains("registered='true'"));
		send("<iq type='set'><query xmlns='jabber:iq:roster'><item jid='" + BOB + "'><group>Friends</group></item></query></iq>");
		presence(ANN, "");

		// An auth error shows its error text in the message popup, and the presence in the same
		// packet is still handled.
		sendAndWait("<iq type='error' id='auth'><query xmlns='jabber:iq:auth'/><error>bad password</error></iq><presence from='" + BOB + "'/>",
				() -> ui.find(ui.mainScreen, BOB) != null);
		assertEquals("bad password", text("message"));
	}
}
