/*
 * Pins down the rules under the jobs: how the stanza reader copes with entities, escaped quotes,
 * UTF-8 and a stream that ends mid-tag, the layout of the Profile records, how profile strings
 * parse, that openChats keeps each jid once and survives a save and restore of the roster store,
 * name abbreviation and occupant colours, and focus and soft-key handling. It reuses the harness's
 * proxy sockets and key helpers, and several checks call ChatUi and ChatMidlet members directly
 * instead of through keys.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import chat.ChatMidlet;

/** The rules the jobs rest on: the reader, the records, openChats, the roster store, names, colours, keys. */
public class RulesTest extends ChatHarness {
	@Test
	public void readerTakesSelfClosingTagsEntitiesEscapedQuotesAndUtf8AndEndsWithTheStream() throws Exception {
		connectNewUser();
		// Self-closing and closed presences each add one contact, so the roster ends with two.
		send("<presence from='a%x.com@msn'/><presence from='b%x.com@msn'><status>s</status></presence>");
		// The backslash-escaped quote in the attribute gives the jid o'neil%x.com@msn, and the
		// emoji, four bytes in UTF-8, must come back as one surrogate pair.
		send("<message from='o\\'neil%x.com@msn' type='chat'><body>&lt;b&gt; &amp; &quot;q&quot; &apos;a&apos; é€\uD83D\uDE00</body></message>");
		waitUntil(() -> count(ui.findByName("lo'neil%x.com@msn")) == 1);
		assertEquals("<b> & \"q\" 'a' é€\uD83D\uDE00", itemText(ui.findByName("lo'neil%x.com@msn"), 0));
		assertEquals(2, count(ui.findByName("roster")));

		XmppClient client = ChatMidlet.jabber;
		Throwable[] died = new Throwable[1];
		client.setUncaughtExceptionHandler((thread, error) -> died[0] = error);
		// An unknown, unfinished element followed by closing the socket must end the client thread
		// without an uncaught exception.
		send("<unknown><a>t&amp");
		down.close();
		waitUntil(() -> !client.isAlive());
		assertNull("the reader ends by itself", died[0]);
	}

	@Test
	public void aFailedSnapshotReleasesTheCamera() throws Exception {
		// The named temp file is empty, so no picture can be read and the snapshot fails; the
		// player, read by reflection, must then be CLOSED.
		System.setProperty("camera.image", File.createTempFile("scene", ".png").getPath());
		connectNewUser();
		sendAndWait("<presence from='a%x.com@msn'/>", () -> ui.findByName("a%x.com@msn") != null);
		fire();
		menu(1);
		waitUntil(() -> midlet.display.getCurrent() instanceof VideoCanvas);
		Field field = ChatMidlet.class.getDeclaredField("player");
		field.setAccessible(true);
		Player player = (Player) field.get(midlet);
		VideoCanvas camera = (VideoCanvas) midlet.display.getCurrent();
		camera.keyPressed(camera.getKeyCode(Canvas.FIRE));
		assertEquals("Your mobile phone can't take images with Java!", text("message"));
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void recordLayoutAndNonAsciiNames() throws Exception {
		// Fresh records: 1 to 4 are the msn, aim, yahoo and google profiles (yahoo without
		// registered), 5 and 6 are "no", 7 is "0".
		String[] first = { "type='msn' name='' pass='' registered=''", "type='aim' name='' pass='' registered=''",
				"type='yahoo' name='' pass=''", "type='google' name='' pass='' registered=''", "no", "no", "0" };
		for (int i = 0; i < first.length; i++) {
			assertEquals(first[i], record(i + 1));
		}
		fire();
		rightSoft();
		// Non-ASCII name and password must survive a restart, read back from the record store.
		edit("josé");
		down();
		edit("pässword");
		menu(0);
		restart();
		assertEquals("josé", ChatMidlet.getName(0));
		assertEquals("pässword", ChatMidlet.getPass(0));
		assertNull("\"0\" reads back as no encoding", ChatMidlet.snapshot_encoding);
	}

	@Test
	public void profileStrings() {
		ChatMidlet.profiles = new String[] { "type='msn' name='' pass='' registered=''",
				"name='bob' pass='pw' registered='true'", "type='yahoo' name='y' pass=''" };
		// An empty quoted value reads as null and registered='' as false; a profile without type
		// still yields its name, password and flag.
		assertNull(ChatMidlet.getName(0));
		assertNull(ChatMidlet.getPass(0));
		assertFalse(ChatMidlet.getReg(0));
		assertEquals("bob", ChatMidlet.getName(1));
		assertEquals("pw", ChatMidlet.getPass(1));
		assertTrue(ChatMidlet.getReg(1));
		assertEquals("y", ChatMidlet.getName(2));
		assertNull(ChatMidlet.getPass(2));
		assertFalse(ChatMidlet.getReg(2));
	}

	@Test
	public void openChatsIsASetAndTheRosterStoreRoundTrips() throws Exception {
		connectNewUser();
		// Two presences from a add it once: openChats keeps each jid once, in arrival order.
		sendAndWait("<presence from='a%x.com@msn'/><presence from='a%x.com@msn'><show>dnd</show></presence><presence from='b%x.com@msn'/>",
				() -> ui.findByName("b%x.com@msn") != null);
		assertArrayEquals(new String[] { "a%x.com@msn", "b%x.com@msn" }, ui.openChats);

		// Saving twice still leaves one record, and restoring rebuilds openChats from it.
		ui.saveRoster();
		ui.saveRoster();
		RecordStore store = RecordStore.openRecordStore("roster", false);
		assertEquals("a save replaces the stored roster", 1, store.getNumRecords());
		store.closeRecordStore();
		ui.openChats = null;
		ui.restoreRoster();
		assertArrayEquals(new String[] { "a%x.com@msn", "b%x.com@msn" }, ui.openChats);

		// Menu item 2 removes the focused contact a, then b after moving down; an empty list
		// becomes null, not an empty array.
		menu(2);
		assertArrayEquals(new String[] { "b%x.com@msn" }, ui.openChats);
		down();
		menu(2);
		assertNull(ui.openChats);
	}

	@Test
	public void rightSoftOnAMessagePopupAfterComposingSendsNoImage() throws Exception {
		connectNewUser();
		sendAndWait("<message from='a%x.com@msn' type='chat'><body>hello</body></message>", () -> count(ui.findByName("la%x.com@msn")) == 1);
		rightSoft();
		midlet.composer.setString("first");
		midlet.commandAction(midlet.sendCommand, midlet.composer);
		await("<body>first</body>");
		// Opening the message popup after composing, the right soft key must leave the popup up
		// and send no image.
		down();
		fire();
		Object popup = ui.popup;
		assertEquals("hello", text("message"));
		rightSoft();
		assertSame("the popup stays", popup, ui.popup);
		assertNotNull(ui.getParent(popup));
		assertFalse(received.toString().contains("<mobile_image"));
	}

	@Test
	public void namesAndOccupantColours() throws Exception {
		// Names of up to 10 characters stay whole; at 11 the first 7 plus "..." keep the length at
		// 10.
		assertEquals("abcdefghij", ui.abbreviateName("abcdefghij"));
		assertEquals("abcdefg...", ui.abbreviateName("abcdefghijk"));

		// Occupants p0 to p6 take occupantColours[i % 6] in join order, so p6 wraps to index 0.
		for (int i = 0; i < 7; i++) {
			ui.updateOccupant("room@msn/p" + i, null);
		}
		Object room = ui.find(ui.roomTree, "room@msn");
		for (int i = 0; i < 7; i++) {
			assertEquals(ChatUi.occupantColours[i % 6], ui.getColour(ui.find(room, "p" + i), "colour"));
		}
		// With p2 to p6 gone, the user's own nick, joining by openChat, gets occupantColours[2];
		// once the last three leave, the room is dropped from roomTree.
		for (int i = 2; i < 7; i++) {
			ui.updateOccupant("room@msn/p" + i, "unavailable");
		}
		connectNewUser();
		ui.openChat("room@msn");
		assertEquals(ChatUi.occupantColours[2], ui.getColour(ui.find(room, ChatMidlet.getName(0)), "colour"));
		ui.updateOccupant("room@msn/p0", "unavailable");
		ui.updateOccupant("room@msn/p1", "unavailable");
		ui.updateOccupant("room@msn/alice", "unavailable");
		assertNull("an empty room is dropped", ui.find(ui.roomTree, "room@msn"));
	}

	@Test
	public void softKeysMenusAndFocus() throws Exception {
		// The left soft key opens the menu and the right one only closes it again, so nothing
		// connects.
		leftSoft();
		rightSoft();
		assertNull("F2 only closed the menu", ChatMidlet.jabber);
		down();
		assertSame(ui.findByName("cb_aim"), ui.focusOwner);
		up();
		assertSame(ui.findByName("cb_msn"), ui.focusOwner);
		// Null arguments to remove, select, find and getInt are tolerated and leave the focus
		// where it was.
		ui.remove(null);
		ui.select(null);
		assertNull(ui.find(null, "x"));
		assertEquals(0, ui.getInt(null, "value"));
		assertSame(ui.findByName("cb_msn"), ui.focusOwner);

		System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
		try {
			// The encodings form one group: picking jpeg deselects png.
			menu(1);
			fire();
			down();
			fire();
			assertFalse("one of a group", ui.getBoolean(ui.findByName("encoding=png"), "selected"));
			assertTrue(ui.getBoolean(ui.findByName("encoding=jpeg"), "selected"));
		} finally {
			ChatMidlet.snapshot_encoding = null;
			System.getProperties().remove("video.snapshot.encodings");
		}
	}
}
