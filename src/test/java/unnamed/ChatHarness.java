package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import chat.ChatMidlet;

/** Starts the MIDlet in a headless MicroEmulator and plays the proxy on 127.0.0.1:8089/8087. */
public abstract class ChatHarness {
	/**
	 * Set by the MIDlet itself, so tests read it rather than keep their own reference.
	 */
	protected ChatMidlet midlet;
	protected ChatUi ui;
	protected Object splash;
	protected ServerSocket upServer, downServer;
	/**
	 * Volatile because the accept thread assigns these while the test thread reads them.
	 */
	protected volatile Socket up, down;
	/**
	 * A StringBuffer because reader threads append to it while the test thread searches it.
	 */
	protected final StringBuffer received = new StringBuffer();

	@Before
	public void start() throws Exception {
		upServer = listen(8089);
		downServer = listen(8087);
		new Thread() {
			public void run() {
				try {
					while (true) {
						// each connect opens 8089, then 8087; the newest pair is the phone
						final Socket phoneUp = upServer.accept();
						down = downServer.accept();
						// up is published only once its 8087 partner has been accepted.
						up = phoneUp;
						new Thread() {
							public void run() {
								try {
									InputStream in = phoneUp.getInputStream();
									for (int c; (c = in.read()) != -1;) {
										// Each byte becomes one char, so a UTF-8 "é" shows up here
										// as two chars.
										received.append((char) c);
									}
								} catch (Exception e) {
								}
							}
						}.start();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		// These statics outlive a test in the same JVM, so each test starts from no connection and
		// no login.
		ChatMidlet.jabber = null;
		ChatMidlet.loggedin = false;
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "chat.ChatMidlet" });
		midlet = (ChatMidlet) MIDletBridge.getCurrentMIDlet();
		ui = ChatMidlet.canvas;
		splash = ui.popup;
		// Startup counts as done once the account selector's first checkbox exists.
		waitUntil(() -> ui.findByName("cb_msn") != null);
	}

	@After
	public void stop() throws Exception {
		// Closing the servers makes the pending accept throw, which ends the accept loop. Closing
		// the sockets ends the reader threads.
		for (java.io.Closeable c : new java.io.Closeable[] { up, down, upServer, downServer }) {
			if (c != null) {
				c.close();
			}
		}
		// canvas is null once the program has quit by itself, and then there is nothing to quit.
		if (ChatMidlet.canvas != null) {
			midlet.quit();
		}
		ChatMidlet.jabber = null;
		try {
			// Record stores outlive the MIDlet, so each test starts with none.
			for (String store : RecordStore.listRecordStores()) {
				RecordStore.deleteRecordStore(store);
			}
		} catch (Exception e) {
			// none left, or the program has quit
		}
	}

	/** Binds port, retried while the last test's socket, closed under its accept, still holds it. */
	private static ServerSocket listen(int port) throws Exception {
		// Retries every 20 ms for up to 60 s, then fails the test.
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(20)) {
			ServerSocket server = new ServerSocket();
			// Must be set before bind for a port in TIME_WAIT to be taken again.
			server.setReuseAddress(true);
			try {
				server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
				return server;
			} catch (BindException e) {
				server.close();
				assertTrue("port " + port + " stays taken", System.currentTimeMillis() < end);
			}
		}
	}

	/** Waits up to a minute: the wait ends as soon as the condition holds. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the phone has sent text, and returns all it sent. */
	protected String await(String text) throws Exception {
		waitUntil(() -> received.indexOf(text) != -1);
		return received.toString();
	}

	/** What the display shows once its event thread has run the changes queued so far. */
	protected Displayable current() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The latch counts down only after every event queued before it has run.
		midlet.display.callSerially(done::countDown);
		assertTrue("timed out", done.await(60, TimeUnit.SECONDS));
		return midlet.display.getCurrent();
	}

	protected void send(String stanza) throws Exception {
		send(stanza.getBytes("UTF-8"));
	}

	protected void send(byte[] data) throws Exception {
		// Blocks until the phone has connected, or fails after a minute.
		waitUntil(() -> down != null);
		OutputStream out = down.getOutputStream();
		out.write(data);
		out.flush();
	}

	/** Sends and waits until the client thread has taken it in. */
	protected void sendAndWait(String stanza, Callable<Boolean> shown) throws Exception {
		send(stanza);
		waitUntil(shown);
	}

	protected void key(int gameAction) {
		ui.keyPressed(ui.getKeyCode(gameAction));
	}

	protected void up() { key(Canvas.UP); }
	protected void down() { key(Canvas.DOWN); }
	protected void left() { key(Canvas.LEFT); }
	protected void right() { key(Canvas.RIGHT); }
	protected void fire() { key(Canvas.FIRE); }
	protected void leftSoft() { ui.keyPressed(-6); }
	protected void rightSoft() { ui.keyPressed(-7); }

	/** F2 on a field opens the editor; OK writes text into the field. */
	protected void edit(String text) {
		rightSoft();
		midlet.editor.setString(text);
		midlet.commandAction(midlet.okCommand, midlet.editor);
	}

	/** Opens the menu, moves down to its item number index and runs it. */
	protected void menu(int index) {
		leftSoft();
		// Index 0 runs the first item with no moves.
		for (int i = 0; i < index; i++) {
			down();
		}
		fire();
	}

	private int syncs = 0;

	/** Answers the phone's next sync as the proxy does. */
	protected void answerSync() throws Exception {
		int seen = syncs++;
		// seen is how many syncs were answered before. This waits for one more "<sync num='" and
		// for its closing "'/>" after the last "<sync".
		waitUntil(() -> received.toString().split("<sync num='").length - 1 > seen && received.indexOf("'/>", received.lastIndexOf("<sync")) != -1);
		String sent = received.toString();
		// 11 is the length of "<sync num='". A phone sending "<sync num='3'/>" gets "<sync
		// num='3'/>" back.
		int begin = sent.lastIndexOf("<sync num='") + 11;
		send("<sync num='" + sent.substring(begin, sent.indexOf('\'', begin)) + "'/>");
	}

	/** Ticks MSN, enters its account in the login form and saves it, which connects. */
	protected void enterMsnAccount() {
		fire();
		rightSoft();
		edit("alice");
		down();
		edit("secret");
		menu(0);
	}

	/** Connects as a new user with an MSN account and gets to the main screen. */
	protected void connectNewUser() throws Exception {
		enterMsnAccount();
		answerSync();
		await("<loginmsn/>");
		sendAndWait("<bajtaup uname='u1' pass='p1'/><iq type='result' id='auth'/><bajtai type='regmsn'/>",
				() -> ui.findByName("roster") != null);
		// The phone sends two spaces here.
		await("<presence  />");
	}

	/** Starts the program again on the same record stores, as after a restart of the phone. */
	protected void restart() throws Exception {
		if (ChatMidlet.jabber != null) {
			ChatMidlet.jabber.close();
		}
		ChatMidlet.jabber = null;
		// Cleared so the next send waits for the connection the restarted program opens, not the
		// closed one.
		down = null;
		midlet.startApp();
		ui = ChatMidlet.canvas;
		waitUntil(() -> ui.findByName("cb_msn") != null);
	}

	protected String text(String name) {
		return ui.getString(ui.findByName(name), "text");
	}

	protected int count(Object list) {
		return ui.getInt(list, "component");
	}

	protected String itemText(Object list, int index) {
		return ui.getString(ui.getItems(list)[index], "text");
	}

	protected static String record(int id) throws Exception {
		// false means the store must already exist.
		RecordStore store = RecordStore.openRecordStore("Profile", false);
		try {
			return new String(store.getRecord(id));
		} finally {
			store.closeRecordStore();
		}
	}
}
