/*
 * Drives the screens of a mobile chat client through inherited widget methods such as newWidget,
 * add, find and show. Each screen is built as a widget tree, the one transient screen is kept in
 * popup, and user actions become screen changes and calls on ChatMidlet.jabber. Input reaches
 * handleAction through dispatchAction, which takes the action string of the nearest enclosing
 * panel, or of the popup when no component is given. Per-contact widgets are found by name: a jid
 * gets a tab "t"+jid, a panel "p"+jid, a list "l"+jid and menu items prefixed x, s and i, and
 * handlers strip the first character to get the jid back. Roster jids are also gathered in
 * openChats, which saveRoster and restoreRoster keep in the record store "roster".
 */
package unnamed;

import chat.ChatMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Holds the UI state shared by all handlers; most flows swap popup and mainScreen with remove and
 * show, so a handler removes the screen it replaces before showing the next.
 */
public final class ChatUi extends Scheduler {
	/**
	 * Used to quit, to sleep and wake, and to open the editor, composer and camera.
	 */
	private ChatMidlet midlet;
	/**
	 * The one transient screen on display, such as the splash, login form, connecting screen or a
	 * progress popup; handlers remove it before replacing it and set it to null when going back to
	 * mainScreen.
	 */
	public Object popup = null;
	public Object loginScreen = null;
	public Object mainScreen = null;
	public Object settingsScreen = null;
	public Object subscribeDialog = null;
	/**
	 * Captions for the login form, indexed by selectedAccount: 0 MSN, 1 AIM, 2 Yahoo, the same
	 * order as the cb_msn, cb_aim and cb_yahoo checkboxes and ChatMidlet.checkedAccounts.
	 */
	public final static String[] accountLabels = { "MSN user data", "AIM user data", "YAHOO user data" };
	/**
	 * Account index 0 to 2 being set up; selectAccount and chooseAccount set it, and
	 * saveCredentials writes that profile slot.
	 */
	public static int selectedAccount;
	/**
	 * Container of room widgets named by room id, each holding occupant widgets named by nickname;
	 * updateOccupant and openChat fill it and appendRoomMessage reads occupant colours from it.
	 */
	public Object roomTree = null;
	/**
	 * Occupants are coloured by their position in the room, cycling through these six: an occupant
	 * added when the room already has 6 components gets index 6 % 6 = 0 again.
	 */
	public final static int[] occupantColours = { 0xff0000, 0x00ff00, 0x0000ff,
			0xffff00, 0x00ffff, 0xff00ff };
	/**
	 * Set by the s_o_c checkbox; when true, restoreRoster also adds every saved jid as an offline
	 * roster item.
	 */
	public boolean showOffline = false;
	/**
	 * Flipped by toggleMenu and cleared by handleAction; while set, UP and DOWN stop activating or
	 * pressing textfields and checkboxes.
	 */
	public boolean menuVisible = false;
	/**
	 * Lets addRosterItem preselect only the first item it adds.
	 */
	public boolean firstContactSelected = false;
	public boolean messageWindowOpen = true;
	/**
	 * Icons indexed by the status passed to addRosterItem; status 5 also makes the item disabled
	 * and gives it the addpnix action.
	 */
	public final static String[] statusIconPaths = {
			"/thinlet/midp/demo/online.png", // 0
			"/thinlet/midp/demo/chat.png", // 1
			"/thinlet/midp/demo/dnd.png", // 2
			"/thinlet/midp/demo/away.png", // 3
			"/thinlet/midp/demo/xa.png", // 4
			"/thinlet/midp/demo/offline.png", // 5
			"/thinlet/midp/demo/message.png", // 6
			"/thinlet/midp/demo/offline.png", // 7
			null
	};
	/**
	 * jid taken from a widget name with its one-character prefix removed; the camera, compose and
	 * image upload paths all send to it.
	 */
	public String pendingContact = null;
	/**
	 * Captured image bytes kept by showImagePreview until sendImage uploads them.
	 */
	public byte[] pendingImage = null;
	/**
	 * Widget that had focus before the client left for the editor, composer, camera or invite
	 * list, so later steps can read its name or reselect it.
	 */
	public Object currentWidget;
	/**
	 * jids seen in the roster or in subscription requests, without duplicates; it grows and
	 * shrinks one slot at a time and is persisted by saveRoster.
	 */
	public String[] openChats = null;
	/**
	 * Queue of jids waiting for an allow or deny answer.
	 */
	public Vector subscriptionRequests = new Vector();
	/**
	 * Label of the image preview, used as the focus target by toggleMenu when no message label
	 * exists.
	 */
	public Object imageLabel;
	/**
	 * Progress bar of the transfer popup built last, updated by updateProgress.
	 */
	public Object progressBar = null;
	public Object downloadLabel = null;
	private Player sound = null;
	
	/**
	 * Shows the splash screen and plays the alert sound; the splash animation carries the
	 * animation_finished action, which handleAction answers with the account selector. Failures
	 * while building are only printed.
	 */
	public ChatUi(ChatMidlet m) {
		midlet = m;
		try {
			popup = createSplashScreen();
			show(popup);
			playSound();

			// roomTree is only a store for rooms and occupants; this class never shows it.
			roomTree = newWidget("space");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * IOException and MediaException are swallowed, so a missing or unplayable sound never
	 * interrupts the caller.
	 */
	public final void playSound() {
		try {
			// the last sound's player is closed before the next is made, so players do not pile up
			if (sound != null) {
				sound.close();
			}
			Player p = Manager.createPlayer(getClass().getResourceAsStream("/thinlet/midp/demo/bong-40.wav"), "audio/X-wav");
			sound = p;
			p.start();
		} catch (IOException e) {
		} catch (MediaException e) {
		}
	}
	
	/**
	 * Builds a grid with the given number of columns, no gap or insets, and weight 1 both ways so
	 * it fills the space given; every full screen here starts from it.
	 */
	private Object createPanel(int columns) {
		Object p = newWidget("panel");
		setInt(p, "columns", columns);
		setInt(p, "gap", 0);
		setInt(p, "top", 0);
		setInt(p, "left", 0);
		setInt(p, "bottom", 0);
		setInt(p, "right", 0);
		setInt(p, "weightx", 1);
		setInt(p, "weighty", 1);
		return p;
	}

	/**
	 * Creates a widget and sets only the properties passed: a null string or a -1 number leaves
	 * that property unset. For example createWidget("label", null, "exit", null, -1, -1, -1) sets
	 * the text and nothing else.
	 */
	public final Object createWidget(String type, String name, String text,
			String action, int colspan, int weightx, int weighty) {
		Object result = newWidget(type);
		if (name != null) {
			setString(result, "name", name);
		}
		if (text != null) {
			setString(result, "text", text);
		}
		if (action != null) {
			setAction(result, action);
		}
		if (colspan != -1) {
			setInt(result, "colspan", colspan);
		}
		if (weightx != -1) {
			setInt(result, "weightx", weightx);
		}
		if (weighty != -1) {
			setInt(result, "weighty", weighty);
		}
		return result;
	}
	
	/**
	 * Builds a bottom-aligned menu bar; a non-null menuItemAction becomes the bar's action and a
	 * non-null menuItemText adds one menu with that text. The third argument, when not -1, is
	 * written as the bar's weightx.
	 */
	public final Object createMenuBar(String menuItemAction, String menuItemText, int colspan) {
		Object menubar = newWidget("menubar");
		setStyle(menubar, "valign", "bottom");
		if (colspan != -1) {
			setInt(menubar, "weightx", colspan);
		}
		if (menuItemAction != null) {
			setAction(menubar, menuItemAction);
		}
		if (menuItemText != null) {
			Object menu = newWidget("menu");
			setString(menu, "text", menuItemText);
			add(menubar, menu);
		}
		return menubar;
	}

	/**
	 * Central switch for every action string: dispatchAction passes the action of the panel or
	 * popup together with the component used. Each branch removes the screen it leaves before
	 * showing the next, and any exception is printed and dropped, leaving the current screen in
	 * place.
	 */
	public final void handleAction(Object widget, String action) {
		try {
			// Every action closes an open menu first.
			menuVisible = false;
			closeMenu();
			if ("quit".equals(action)) {
				// The open jids are written out before the MIDlet ends so restoreRoster can bring
				// them back.
				saveRoster();
				midlet.quit();
			} else if ("connect".equals(action)) {
				// With no account box ticked the selector stays on screen.
				if(!readAccountSelection(loginScreen)) return;
				remove(loginScreen);
				// chooseAccount captions this form and returns true when a ticked account still
				// lacks a stored name and password; only then is the form shown, otherwise the
				// client connects at once.
				popup = createLoginForm();
				if (!chooseAccount(popup)) { // ce je dovolj podatkov
												// zacnemo s povezvanje,
												// drugace kreamo locin
												// form
					popup = createConnectingScreen();
					show(popup);
					// A single client lives in ChatMidlet.jabber and is created only when none
					// exists yet.
					if(ChatMidlet.jabber == null) {
			        	ChatMidlet.jabber = new XmppClient("im-proxy.example", "8084", ChatMidlet.uName, ChatMidlet.password, "mobile");
			        }
				} else {
					// show login form
					show(popup);
				}
			} else if ("save".equals(action)) {
				// saveCredentials rejects a name or password of two characters or fewer, and the
				// form then stays as it is.
				if (saveCredentials()) {
					if (chooseAccount(popup)) { //check if there are any accounts with no data
						repaint(popup);
						return;
					} else {
						if(ChatMidlet.jabber == null) {//start connection process
							remove(popup);
							popup = createConnectingScreen();
							show(popup);
				        	ChatMidlet.jabber = new XmppClient("im-proxy.example", "8084", ChatMidlet.uName, ChatMidlet.password, "mobile");
						} else {//add account to connection
							remove(popup);
							show(mainScreen);
							// With a client already running, the new account is registered on it
							// instead of opening a second connection.
							ChatMidlet.jabber.registerTransport(selectedAccount);
						}
					}
				}
			} else if ("bckg".equals(action)) {
				menuVisible = false;
				closeMenu();
				midlet.toSleepState();
			} else if ("addp".equals(action)) {
				// Roster items carry their jid as the widget name.
				String jid = getString(widget, "name");
				addContactTab(mainScreen, jid, true);
			} else if ("oc".equals(action)) {
				menuVisible = false;
				closeMenu();
				// Opens a chat tab for the roster's selected item.
				addContactTab(mainScreen, getString(getSelected(findByName("roster")), "name"), true);
			} else if ("rc".equals(action)) {
				Object contact = getSelected(findByName("roster"));
				if (contact != null) {
					// The contact is removed on the server, from openChats and from the roster
					// list, in that order.
					ChatMidlet.jabber.setRosterItem(getString(contact, "name"), null, null, "remove");
					removeOpenChat(getString(contact, "name"));
					remove(contact);
				}
			} else if ("closeSubAllow".equals(action) || "closeSub".equals(action)) {
				if ("closeSub".equals(action)) {
					// Deny answers unsubscribed; allow answers subscribed and also asks for the
					// contact's presence in return.
					ChatMidlet.jabber.sendPresence(getString(findByName("lsubfrom"), "text"), "unsubscribed", null, null, 0);
				} else {
					ChatMidlet.jabber.sendPresence(getString(findByName("lsubfrom"), "text"), "subscribed", null, null, 0);
					ChatMidlet.jabber.sendPresence(getString(findByName("lsubfrom"), "text"), "subscribe", null, null, 0);
				}
				String from = getString(findByName("lsubfrom"), "text");
				// Waiting requests queue up in subscriptionRequests; the dialog always shows the
				// head. The answered jid leaves the queue and openChats, then the dialog either
				// closes (queue empty) or moves on to the next jid.
				subscriptionRequests.removeElement(from);
				removeOpenChat(from);
				if(subscriptionRequests.isEmpty()) {
					remove(subscribeDialog);
					subscribeDialog = null;
				} else {
					setString(find(subscribeDialog, "lsubfrom"), "text", (String)subscriptionRequests.firstElement());
				}
 			} else if ("send".equals(action)) {//if line is typed
				sendTypedMessage(widget);
			} else if ("edit".equals(action)) {//if form was edited
				// Only textfields go to the editor; focusOwner is kept in currentWidget so the
				// edited text can be written back.
				if(getType(widget).equals("textfield")) {
					currentWidget = focusOwner;
					midlet.showEdit("", getString(currentWidget, "text"));
				}
			} else if ("camera".equals(action)) {
				// The menu item is named "s"+jid, so substring(1) is the jid; the main screen is
				// removed while the camera is in use.
				pendingContact = getString(widget, "name").substring(1);
				currentWidget = focusOwner;
				remove(mainScreen);
				midlet.showCamera();
			} else if ("cancel_send_image".equals(action)) {
				// Cancel drops the preview and gives focus back to the widget saved before the
				// camera opened.
				remove(popup);
				popup = null;
				show(mainScreen);
				select(currentWidget);
			} else if ("send_image".equals(action)) {
				messageWindowOpen = true;
				remove(popup);
				popup = null;
				show(mainScreen);
				select(currentWidget);
				// last, so its progress popup stays on top until the upload ends
				sendImage(pendingContact); 
			} else if ("show_message".equals(action)) {
				popup = createMessageDialog(getString(widget, "text"));
				remove(mainScreen);
				show(popup);
			} else if ("close_message".equals(action)) {
				messageWindowOpen = false;
				remove(popup);
				popup = null;
				show(mainScreen);
			} else if ("add_contact".equals(action)) {
				popup = createAddContactForm();
				remove(mainScreen);
				show(popup);
			} else if ("save_contact".equals(action)) {
				// saveContact reads the uid, uname and checkbox widgets of this popup.
				saveContact();
				remove(popup);
				popup = null;
				show(mainScreen);
			} else if ("cancel_save_contact".equals(action)) {
				remove(popup);
				popup = null;
				show(mainScreen);
			} else if ("close_tab".equals(action)) {
				// The close item is named "x"+jid; swapping the prefix gives the panel "p"+jid and
				// the tab "t"+jid, so for xbob%host@msn both pbob%host@msn and tbob%host@msn are
				// removed.
				currentTab(mainScreen);
				remove(findByName("p" + getString(widget, "name").substring(1))); 
				remove(findByName("t" + getString(widget, "name").substring(1)));
				repaint(mainScreen);
			} else if ("compose".equals(action)) {
				// The recipient is the focused widget's name without its first character.
				pendingContact = getString(widget, "name").substring(1);
				currentWidget = focusOwner;
				midlet.showComposer();
			} else if ("invite".equals(action)) {
				currentWidget = focusOwner;
				// The invite item is named "i"+room; the list offers MSN contacts for that room.
				popup = createInviteList(getString(currentWidget, "name").substring(1));
				remove(mainScreen);
				show(popup);
			} else if ("invite_msn".equals(action)) {
				// currentWidget still holds the invite item saved above, so its name gives the
				// room, and the chosen list item's name gives the invitee.
				sendInvitation(getString(currentWidget, "name").substring(1), getString(widget, "name"));
				remove(popup);
				popup = null;
				show(mainScreen);
			} else if ("animation_finished".equals(action)) {
				remove(popup);
				popup = null;
				// End of the splash animation: the account selector replaces it.
				loginScreen = createAccountSelector();
				
				
				show(loginScreen);

			} else if ("close_error".equals(action)) {
				System.out.println("close_error");
				// Closing a connect error drops the client, so the next connect action builds a
				// fresh one.
				if(ChatMidlet.jabber != null) {
					ChatMidlet.jabber.close();
					ChatMidlet.jabber = null;
				}
		        remove(popup);
				popup = null;
				loginScreen = createAccountSelector();
				show(loginScreen);
			}  else if ("close_error2".equals(action)) {
		        // close_error2 leaves ChatMidlet.jabber untouched and only returns to the login
		        // screen.
		        remove(popup);
				popup = null;
				show(loginScreen);
			} else if ("clear_data".equals(action)) {
				menuVisible = false;
				closeMenu();
				ChatMidlet.clearProfiles();
			} else if ("settings".equals(action)) {
				menuVisible = false;
				closeMenu();
				remove(loginScreen);
				// popup and settingsScreen point to the same panel here.
				popup = settingsScreen = createSettingsScreen();
				show(settingsScreen);
			} else if ("save_encoding".equals(action)) {
				ChatMidlet.writeProfiles();
				remove(settingsScreen);
				show(loginScreen);
			} else if ("encoding".equals(action)) {
				// Each encoding checkbox carries its encoding as text; the last one chosen is kept
				// and written by save_encoding.
				ChatMidlet.snapshot_encoding = getString(widget, "text");
			} else if ("close_encoding_exception".equals(action)) {
		        remove(settingsScreen);
				show(loginScreen);
			} else if("s_o_c".equals(action)) {
				showOffline = getBoolean(widget, "selected");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps roomTree in step with room presence; id has the form room/nick, so chat1@msn/bob gives
	 * room chat1@msn and occupant bob, and it must contain a '/'. An unavailable presence passes
	 * the occupant to setComponent on its room and, when the room's component count then reads 0,
	 * passes the room to roomTree the same way. Any other type adds the missing room and occupant
	 * widgets.
	 */
	public final void updateOccupant(String id, String type) {
		String roomID = id.substring(0, id.indexOf('/'));
		String pID = id.substring(id.indexOf('/') + 1);
		Object room = find(roomTree, roomID);
		Object participant = room == null ? null : find(room, pID);
		
		if ("unavailable".equals(type) ) {
			if (room == null) {
				System.out.println("room: null");
			} else if (participant == null) {
				System.out.println("ocupant: null");
			} else {//found
				setComponent(room, "component", participant);
				if(getInt(room, "component") == 0) {
					setComponent(roomTree, "component", room);
				}
			}
		} else {
			System.out.println("!=unavailable");
			if (room == null) {
				room = newWidget("room");
				setString(room, "name", roomID);
				add(roomTree, room);
			}
			if (participant == null) {
				participant = newWidget("ocupant");
				setString(participant, "name", pID);
				// The new occupant's colour depends on how many components the room already has:
				// with two present, index 2 gives 0x0000ff.
				int count = getInt(room, "component");
				setInt(participant, "colour", occupantColours[count % occupantColours.length]);
				add(room, participant);
			}
		
		}
	}
	
	/**
	 * Maps msn, aim or yahoo to account 0, 1 or 2; any other string keeps the previous
	 * selectedAccount. That profile is rewritten with its stored name and an empty password and
	 * saved, then the login form asks for the credentials.
	 */
	public final void selectAccount(String action) {
		if("msn".equals(action)) {
			selectedAccount = 0;
		} else
		if("aim".equals(action)) {
			selectedAccount = 1;
        } else
		if("yahoo".equals(action)) {
			selectedAccount = 2;
        }
		ChatMidlet.profiles[selectedAccount] = "name='" + ChatMidlet.getName(selectedAccount) +
									"' pass='" + "" +
									"' registered='" + "" + "'" ;
		ChatMidlet.writeProfiles();
		remove(mainScreen);
		popup = createLoginForm();
		setString(find(popup, "capt_text"), "text", accountLabels[selectedAccount]);
		show(popup);
	}

	/**
	 * Sends the composed text to pendingContact and echoes it into the list "l"+jid, but only when
	 * pendingContact contains no '/'.
	 */
	public final void sendMessage(String message) {
		ChatMidlet.jabber.sendMessage(pendingContact, null, message);
		// create info widget in associated list
		if (pendingContact.indexOf('/') == -1) {
			add(find(mainScreen, "l" + pendingContact), createWidget("item", null, message, null, -1, -1, -1));
		}
		select(currentWidget);
	}

	/**
	 * Writes a status line into the widget saved in currentWidget and gives it focus back.
	 */
	public final void showStatus(String message) {
		setString(currentWidget, "text", message);
		select(currentWidget);
	}
	
	/**
	 * Builds the preview shown after a capture: the image, or NO IMAGE when no bytes came, its
	 * size in bytes, a cancel menu and a send label. The panel's send_image action makes
	 * dispatchAction with no component send the image, while the menu bar carries
	 * cancel_send_image.
	 */
	public final void showImagePreview( final byte[] image ) {
		pendingImage = image;
		
		final Object label = newWidget("label");
		Object p = newWidget("panel");
		setAction(p, "send_image");
		Object ta = newWidget("textarea");
		imageLabel = label;
		Object cancelBar = newWidget("label");
		Object okBar = newWidget("label");
		Object infoBar = newWidget("label");
		Object menubar1 = createMenuBar("cancel_send_image", "cancel", 1);

		setString(cancelBar, "text", "cancel" );
		setString(okBar, "text", "send" );
		// For a capture of 2048 bytes this reads "Image size : 2048 B".
		setString(infoBar, "text", "Image size : " + (pendingImage == null ? 0 : pendingImage.length) + " B" );
		setStyle(infoBar, "alignment", "left" );
		setInt(cancelBar, "weightx", 1);
		setStyle(okBar, "alignment", "right" );
		setInt(infoBar, "colspan", 2);
		
		setString(ta, "name", "koment");
		setString(ta, "text", System.getProperty("video.snapshot.encodings"));
		setInt(ta, "weightx", 1);
		
		setInt(ta, "rows", 2);
		setInt(ta, "colspan", 2);
		
		setInt(p, "columns", 2);
		setInt(p, "weightx", 1);
		setInt(p, "weighty", 1);
		
		setInt(label, "weightx", 1);
		setInt(label, "weighty", 1);
		setInt(label, "colspan", 2);

		setStyle(label, "alignment", "center");
		if (pendingImage != null) {
			setObject(label, "icon", loadImage(pendingImage));
		} else {
			setString(label, "text", "NO IMAGE");
		}
		add(p, label);
		add(p, infoBar);
		add(p, menubar1);
		add(p, okBar);
			
		popup = p;
			
		show(popup);
		
		repaint(ta);
	}

	/**
	 * Replaces the current popup with a progress popup whose close menu returns to the main
	 * screen; updateProgress fills the bar and closes the popup at 100. The upload goes to
	 * pendingContact with the bytes in pendingImage.
	 */
	public final void sendImage(String item) {
		remove(popup);

		popup = createPanel(1);
		
		Object label =createWidget("label", "message", "downloading file", null, 1, 1, -1);
		add(popup, label);
		progressBar = newWidget("progressbar");
		add(popup, progressBar);
		Object label2 =createWidget("label", null, "", null, 1, 1, 1);
		add(popup, label2);
		Object menubar1 = createMenuBar("close_message", "close", -1);
		add(popup, menubar1);
		
		show(popup);
		// Sent once the progress popup is shown, so the upload's progress and its end reach it.
		ChatMidlet.jabber.sendBinary(pendingContact, pendingImage, "");
	}

	public final void sendInvitation(String room, String invite) {
		if (room.indexOf('%') != -1) {
			String newRoom = "r" + new Long(System.currentTimeMillis()).toString() + "@msn";
			ChatMidlet.jabber.joinRoom(newRoom);
			openChat(newRoom);
			ChatMidlet.jabber.sendInvite(room, newRoom);
			ChatMidlet.jabber.sendInvite(invite, newRoom);
		} else {
			ChatMidlet.jabber.sendInvite(invite, room);
		}
	}

	/**
	 * Adds the contact from the add-contact form on the first ticked network in the order MSN,
	 * AIM, Yahoo. The id has '@' replaced by '%' and the network suffix appended, so bob@host on
	 * MSN becomes bob%host@msn; a subscription request goes first, then the roster item with the
	 * entered name. With no box ticked nothing is sent.
	 */
	public final void saveContact() {
		if (getBoolean(findByName("cb_msn"), "selected")) {
			//subscribe
			ChatMidlet.jabber.sendPresence(getString(findByName("uid"), "text").replace('@', '%') + "@msn", "subscribe", null, "  ", -1);
			//add
			ChatMidlet.jabber.setRosterItem(getString(findByName("uid"), "text").replace('@', '%') + "@msn", getString(findByName("uname"), "text"), null, null);
		} else if (getBoolean(findByName("cb_aim"), "selected")) {
			//subscribe
			ChatMidlet.jabber.sendPresence(getString(findByName("uid"), "text").replace('@', '%') + "@aim", "subscribe", null, "  ", -1);
			//add
			ChatMidlet.jabber.setRosterItem(getString(findByName("uid"), "text").replace('@', '%') + "@aim", getString(findByName("uname"), "text"), null, null);
		} else if (getBoolean(findByName("cb_yahoo"), "selected")) {
			//subscribe
			ChatMidlet.jabber.sendSubscribe(getString(findByName("uid"), "text").replace('@', '%') + "@yahoo");
			//add
			ChatMidlet.jabber.setRosterItem(getString(findByName("uid"), "text").replace('@', '%') + "@yahoo", getString(findByName("uname"), "text"), null, null);
		}
	}

	/**
	 * The field's name without its first character is the jid: the text is added to that jid's
	 * list "l"+jid with a message icon, sent to the jid, and the field is cleared for the next
	 * line.
	 */
	public final void sendTypedMessage(Object widget) {
		Object list = null;
		String id = getString(widget, "name");
			list = find(mainScreen, "l" + id.substring(1));
			Object newWidget = createWidget("item", null, getString(widget, "text"), "show_message", -1, -1, -1);
			setObject(newWidget, "icon", loadImage("/thinlet/midp/demo/message.png"));
			add(list, newWidget);
			insert(list, newWidget);
		ChatMidlet.jabber.sendMessage(id.substring(1), "", getString(widget, "text") );
		setString(widget, "text", "");
		
	}

	/**
	 * Builds the first screen: one checkbox per network, a show-offline checkbox and a menu with
	 * clear data, settings and exit. Components inside this panel resolve to its connect action,
	 * and readAccountSelection then reads cb_msn, cb_aim and cb_yahoo from it.
	 */
	public final Object createAccountSelector() {
		Object p = createPanel(3);
		setAction(p, "connect");
		Object l;
		Object msn = createWidget("checkbox", "cb_msn", "MSN", null, 3, -1, -1);
		setObject(msn, "icon", loadImage("/thinlet/midp/demo/mssn.png"));
		Object aim = createWidget("checkbox", "cb_aim", "AIM", null, 3, -1, -1);
		setObject(aim, "icon", loadImage("/thinlet/midp/demo/aol.png"));
		Object yahoo = createWidget("checkbox", "cb_yahoo", "Yahoo", null, 3, -1, -1);
		setObject(yahoo, "icon", loadImage("/thinlet/midp/demo/yahoo.png"));
		Object emptyLine = createWidget("label", null, null, null, 3, -1, 1);
		l = createWidget("label", null, null, null, -1, 1, -1);
		l = createWidget("label", null, "exit", null, -1, -1, -1);
		add(p, msn);
		add(p, aim);
		add(p, yahoo);
		
		l = createWidget("label", null, null, null, -1, 1, 1);
		add(p, l);
		
		l = createWidget("checkbox", "offline", "Show offline contacts", "s_o_c", 3, -1, -1);
		add(p, l);
		
		
		add(p, emptyLine);
			Object menubar = createMenuBar(null, null, -1);
			
				Object aMenu = createWidget("menu", null, "menu", null, -1, -1, -1);
				l = createWidget("menuitem", null, "clear data", "clear_data", -1, -1, -1);
				add(aMenu, l);
				l = createWidget("menuitem", null, "settings", "settings", -1, -1, -1);
				add(aMenu, l);
				l = createWidget("menuitem", null, "exit", "quit", -1, -1, -1);
				add(aMenu, l);
				
				add(menubar, aMenu);
			
			add(p, menubar);
		
		l = createWidget("label", null, null, null, -1, 1, -1);
		add(p, l);
		l = createWidget("label", null, "connect", null, -1, -1, -1);
		add(p, l);
		
		return p;
	}
	
	/**
	 * Lists the phone's snapshot encodings from the space-separated video.snapshot.encodings
	 * property as checkboxes in the group encodings, preselecting ChatMidlet.snapshot_encoding.
	 * For "jpeg png" the loop takes jpeg, leaves png with no space left, and the checkbox after
	 * the loop adds png.
	 */
	public final Object createSettingsScreen() {
		Object p = createPanel(3);
		Object l;
		try {
			String encodingsString = System.getProperty("video.snapshot.encodings");
			setAction(p, "save_encoding");
			
			int sepIndex = encodingsString.indexOf(" ");
			Object lastCheckbox = null;
			while(sepIndex != -1) {
				String encoding = encodingsString.substring(0, sepIndex);
				encodingsString = encodingsString.substring(sepIndex+1);
				sepIndex = encodingsString.indexOf(" ");
				
				l = createWidget("checkbox", encoding, encoding, "encoding", 3, -1, -1);
				if(encoding.equals(ChatMidlet.snapshot_encoding)) {
					setFlag(l, "selected", true);
				}
				setString(l, "group", "encodings");
				add(p, l);
			}
			l = createWidget("checkbox", encodingsString, encodingsString, "encoding", 3, -1, -1);
			if(encodingsString.equals(ChatMidlet.snapshot_encoding)) {
				setFlag(l, "selected", true);
			}
			setString(l, "group", "encodings");
			add(p, l);
			
			Object emptyLine = createWidget("label", null, null, null, 3, -1, 1);
			l = createWidget("label", null, null, null, -1, 1, -1);
			l = createWidget("label", null, "exit", null, -1, -1, -1);
			add(p, emptyLine);

			l = createWidget("label", null, null, null, -1, -1, -1);
			add(p, l);
			l = createWidget("label", null, null, null, -1, 1, -1);
			add(p, l);
			
			l = createWidget("label", null, "save", null, -1, -1, -1);
			add(p, l);
		} catch(Exception e) {
			// Reached when the property cannot be read or split; the panel then only explains that
			// images cannot be taken, and its action returns to the login screen.
			setAction(p, "close_encoding_exception");
			
			l = createWidget("label", null, "Could not retrieve the phones snapshot encodings. You will not be able to take images with this phone!", null, 3, -1, 1);
			add(p, l);
		
			l = createWidget("label", null, null, null, -1, -1, -1);
			add(p, l);
			l = createWidget("label", null, null, null, -1, 1, -1);
			add(p, l);
			
			l = createWidget("label", null, "close", null, -1, -1, -1);
			add(p, l);
			
		}
		
		return p;
	}

	/**
	 * Form with the name field untf and password field ptf that saveCredentials reads; capt_text
	 * is captioned by chooseAccount or selectAccount. The edit action opens the editor for the
	 * focused textfield, and save in the menu stores the data.
	 */
	public final Object createLoginForm() {
		Object p;
		Object l;
		p = createPanel(3);
		setAction(p, "edit");
		l = createWidget("label", "capt_text", null, null, 3, -1, -1);
		add(p, l);
		l = createWidget("label", null, "User Name:", null, 3, -1, -1);
		add(p, l);
		
		l = createWidget("textfield", "untf", "", null, 3, -1, -1);
		add(p, l);
		l = createWidget("label", null, "Password:", null, 3, -1, -1);
		add(p, l);
		l = createWidget("textfield", "ptf", "", null, 3, -1, -1);
		add(p, l);
		l = createWidget("label", null, null, null, 3, -1, 1);
		add(p, l);
		Object menubar = createMenuBar(null, null, -1);
			Object aMenu = createWidget("menu", null, "menu", null, -1, -1, -1);
			l = createWidget("menuitem", null, "save", "save", -1, -1, -1);
			add(aMenu, l);
			l = createWidget("menuitem", null, "exit", "quit", -1, -1, -1);
			add(aMenu, l);
			
			add(menubar, aMenu);
		
		add(p, menubar);
		l = createWidget("label", null, null, null, -1, 1, -1);
		add(p, l);
		l = createWidget("label", null, "edit", null, -1, -1, -1);
		add(p, l);
		return p;
	}

	/**
	 * Builds the tabbed main screen named tp: a contacts tab over a panel with the roster list and
	 * its menu. Chat tabs are later added to this same pane by addContactTab and openChat, and
	 * initMainScreen checks for tp to know it already exists. Components inside the roster panel
	 * resolve to its quit action.
	 */
	public final Object createMainScreen() {
		Object tabbedPane = newWidget("tabbedpane");
		setString(tabbedPane, "name", "tp");
		setInt(tabbedPane, "selected", 0);
		add(tabbedPane, createWidget("tab", "contacts", "contacts", null, -1,
				-1, -1));

		Object mainPanel = createPanel(3);
		setAction(mainPanel, "quit");

		Object l = createWidget("list", "roster", null, null, 3, 1, 1);
		add(mainPanel, l);
		Object menubar = createMenuBar(null, null, -1);
		
			Object aMenu = newWidget("menu");
			setString(aMenu, "text", "menu");
		
		l = createWidget("menuitem", "oc", "start chat", "oc", -1, -1, -1);
		add(aMenu, l);
		l = createWidget("menuitem", "ac", "add contact", "add_contact", -1, -1, -1);
		add(aMenu, l);
		l = createWidget("menuitem", "rc", "remove contact", "rc", -1, -1, -1);
		add(aMenu, l);
		l = createWidget("menuitem", "bckg", "background", "bckg", -1, -1, -1);
		add(aMenu, l);
		
	
		add(menubar, aMenu);
		
		add(mainPanel, menubar);
		
		l = newWidget("label");
		setInt(l, "weightx", 1);
		add(mainPanel, l);
		l = createWidget("label", null, "exit", null, -1, -1, -1);
		add(mainPanel, l);

		
		add(tabbedPane, mainPanel);
		return tabbedPane;
	}

	/**
	 * The tab text is abbreviated, while the name "t"+jid keeps the full jid for lookups.
	 */
	public final Object createContactTab(String name) {
		Object tab = createWidget("tab", "t" + name, abbreviateName(name), null, -1, -1, -1);
		return tab;
	}

	/**
	 * Chat panel for one contact: the list "l"+name holds the conversation, and the menu items
	 * carry name behind the x, s and i prefixes that handleAction strips. The invite item is added
	 * only when the name contains msn.
	 */
	public final Object createChatPanel(String name) {
		Object p = createPanel(2);
		setString(p, "name", "p" + name);
		setAction(p, "compose");

		Object l = createWidget("list", "l" + name, null, null, 2, 1, 1);

		add(p, l);
		Object menubar = createMenuBar(null, null, -1);
			Object aMenu = createWidget("menu", null, "menu", null, -1, -1, -1);
			l = createWidget("menuitem", "x" + name, "close", "close_tab", -1, -1, -1);
			add(aMenu, l);
			l = createWidget("menuitem", "s" + name, "send image", "camera", -1, -1, -1);
			add(aMenu, l);
			if(name.indexOf("msn") != -1) {
				l = createWidget("menuitem", "i" + name, "invite", "invite", -1, -1, -1);
				add(aMenu, l);	
			}
		
		add(menubar, aMenu);
			
		add(p, menubar);
		
		l = createWidget("label", null, "compose", null, -1, -1, -1);
		setStyle(l, "alignment", "right");
		add(p, l);
		return p;
	}
	
	/**
	 * Same panel as createChatPanel but always with the invite item; openChat uses it for rooms.
	 */
	public final Object createMsnChatPanel(String name) {
		Object p = createPanel(2);
		setString(p, "name", "p" + name);
		setAction(p, "compose");

		Object l = createWidget("list", "l" + name, null, null, 2, 1, 1);

		add(p, l);
		Object menubar = createMenuBar(null, null, -1);
			Object aMenu = createWidget("menu", null, "menu", null, -1, -1, -1);
			l = createWidget("menuitem", "x" + name, "close", "close_tab", -1, -1, -1);
			add(aMenu, l);
			l = createWidget("menuitem", "s" + name, "send image", "camera", -1, -1, -1);
			add(aMenu, l);		
			l = createWidget("menuitem", "i" + name, "invite", "invite", -1, -1, -1);
			add(aMenu, l);
		
		add(menubar, aMenu);
			
		add(p, menubar);
		
		l = createWidget("label", null, "compose", null, -1, -1, -1);
		setStyle(l, "alignment", "right");
		add(p, l);
		return p;
	}

	/**
	 * saveContact reads the uid and uname fields and the network checkboxes when save is chosen.
	 */
	public final Object createAddContactForm() {
		Object p = createPanel(3);
		setAction(p, "edit");
		Object l = createWidget("label", null, "Contact ID:", null, 3, -1, -1);
		add(p, l);
		l = createWidget("textfield", "uid", "", null, 3, -1, -1);
		add(p, l);
		l = createWidget("label", null, "Name:", null, 3, -1, -1);
		add(p, l);
		l = createWidget("textfield", "uname", "", null, 3, -1, -1);
		add(p, l);
		l = createWidget("checkbox", "cb_msn", "MSN", null, 3, -1, -1);
		add(p, l);
		l = createWidget("checkbox", "cb_aim", "AIM", null, 3, -1, -1);
		add(p, l);
		l = createWidget("checkbox", "cb_yahoo", "Yahoo", null, 3, -1, -1);
		add(p, l);
		l = createWidget("label", null, null, null, 3, 1, 1);
		add(p, l);
		Object menubar = createMenuBar(null, null, -1);
			Object aMenu = createWidget("menu", null, "menu", null, -1, -1, -1);
			l = createWidget("menuitem", null, "save", "save_contact", -1, -1, -1);
			add(aMenu, l);
			l = createWidget("menuitem", null, "cancel", "cancel_save_contact", -1, -1, -1);
			add(aMenu, l);
			
			add(menubar, aMenu);
		
		add(p, menubar);
		l = createWidget("label", null, null, null, -1, 1, -1);
		add(p, l);
		l = createWidget("label", null, "edit", null, -1, -1, -1);
		add(p, l);
		return p;
	}
	
	/**
	 * Modal dialog whose lsubfrom label shows the jid being answered; Allow and Deny carry
	 * closeSubAllow and closeSub, and handleAction rewrites the label for the next queued request.
	 */
	public final Object createSubscriptionDialog(String text) {
		Object p = newWidget("dialog");
		setFlag(p, "modal", true);
		setInt(p, "columns", 2);
		
		Object l;
		l = createWidget("label", "lsubfrom", text, null, 2, -1, -1);
		add(p, l);
		l = createWidget("button", "b_alow", "Allow", "closeSubAllow", -1, -1, -1);
		add(p, l);
		l = createWidget("button", "b_deny", "Deny", "closeSub", -1, -1, -1);
		add(p, l);
		return p;
	}

	/**
	 * Shown while the client connects: a caption, a four-frame animation with interval 300, and a
	 * cancel label. The panel action close_error makes cancelling close the client and return to
	 * the account selector.
	 */
	public final Object createConnectingScreen() {
		Object p = createPanel(3);
		setAction(p, "close_error");
		
		Object l; 
		l = createWidget("label", null, "connecting to proxy", null, 3, 1, -1);
		setStyle(l, "alignment", "center");
		add(p, l);
		l = newWidget("label");
		add(p, l);
		
		Object animation = newWidget("animation");
		setInt(animation, "width", 100);
		setInt(animation, "height", 20);
		setInt(animation, "interval", 300);
		setInt(animation, "colspan", 3);
		setInt(animation, "weightx", 1);
		setInt(animation, "weighty", 1);
		setStyle(animation, "alignment", "center");
		
		l = newWidget("image");
		setObject(l, "icon", loadImage("/thinlet/midp/demo/p1.png"));
		setStyle(l, "alignment", "center");
		setFlag(l, "selected", true);
		add(animation, l);
		l = newWidget("image");
		setObject(l, "icon", loadImage("/thinlet/midp/demo/p2.png"));
		setStyle(l, "alignment", "center");
		add(animation, l);
		l = newWidget("image");
		setObject(l, "icon", loadImage("/thinlet/midp/demo/p3.png"));
		setStyle(l, "alignment", "center");
		add(animation, l);
		l = newWidget("image");
		setObject(l, "icon", loadImage("/thinlet/midp/demo/p4.png"));
		setStyle(l, "alignment", "center");
		add(animation, l);
		l = newWidget("label");
		
		
		add(p, animation);
		add(p, l);
		l = createWidget("label", null, null, null, -1, 1, -1);
		add(p, l);
		l = createWidget("label", null, "cancel", null, -1, -1, -1);
		add(p, l);
		return p;
	}

	/**
	 * Single-frame animation with interval 3000 and repeat off; its animation_finished action
	 * leads to the account selector.
	 */
	public final Object createSplashScreen() {
		Object p = createPanel(3);
		
		Object l; 
		l = newWidget("label");
		add(p, l);
		
		Object animation = newWidget("animation");
		setInt(animation, "interval", 3000);
		setInt(animation, "colspan", 3);
		setInt(animation, "weightx", 1);
		setInt(animation, "weighty", 1);
		setFlag(animation, "repeat", false);
		setAction(animation, "animation_finished");
		setStyle(animation, "alignment", "center");
		
		l = newWidget("image");
		setObject(l, "icon", loadImage("/thinlet/midp/demo/splash.png"));
		setStyle(l, "alignment", "center");
		setFlag(l, "selected", true);
		add(animation, l);

		l = newWidget("label");
		
		add(p, animation);
		add(p, l);
		return p;
	}
	
	public final Object createMessageDialog(String message) {
		Object p = createPanel(1);
		if(message.startsWith("http://")) {
			Object label =createWidget("label", "message", "downloading file", null, 1, 1, -1);
			add(p, label);
			progressBar = newWidget("progressbar");
			add(p, progressBar);
			downloadLabel =createWidget("label", null, "", null, 1, 1, 1);
			add(p, downloadLabel);
			Object menubar1 = createMenuBar("close_message", "close", -1);
			add(p, menubar1);
			ChatMidlet.jabber.requestUrl(message);
		} else {
			Object label =createWidget("label", "message", message, null, 1, 1, 1);
			add(p, label);
			Object menubar1 = createMenuBar("close_message", "close", -1);
			add(p, menubar1);
		}
		return p;
	}
	
	/**
	 * At 100 the transfer popup is removed and the main screen returns; lower values only redraw
	 * the bar.
	 */
	public final void updateProgress(int value) {
		setInt(progressBar, "value", value);
		repaint(progressBar);
		
		if(value == 100) {
			System.out.println("close_message");
			remove(popup);
			popup = null;
			show(mainScreen);
		}
	}

	/**
	 * A null array shows INVALID URL; bytes that loadImage cannot decode show the error's message
	 * instead of the image.
	 */
	public final void showDownloadedImage(byte[] data) {
		if(data == null) {
			setString(downloadLabel, "text", "INVALID URL");
		} else {
			try {
				setObject(downloadLabel, "icon", loadImage(data));
			} catch(Throwable t) {
				setString(downloadLabel, "text", t.getMessage());
			}
			repaint(downloadLabel);
			repaint(popup);
		}
		repaint(downloadLabel);
	}

	public final Object createInviteList(String room) {
		Object p = createPanel(1);
		Object l = createWidget("list", "invitelist", null, null, 1, 1, 1);
		setStyle(l, "selection", "multiple");
		Object roster = null;
		if ((roster = find(mainScreen, "roster")) != null) {
			Object[] contacts = getItems(roster);
			if (contacts != null) {
				Object contact;
				for (int i = 0; i < contacts.length; i++) {
					if (getString(contacts[i], "name").endsWith("@msn")) {
						Object msnUser = null; 
						String cuid = getString(contacts[i], "name").substring(0, getString(contacts[i], "name").indexOf("@msn")).replace('%', '@');
						if(room.indexOf('%') != -1) {
							if((msnUser = find(roomTree, room)) != null) {
								msnUser = find(msnUser, cuid);
							}
						}
						if(msnUser == null && !getString(contacts[i], "name").equals(room)) {
							contact = createWidget("item", getString(contacts[i], "name"), getString(contacts[i], "text"), "invite_msn", -1, -1, -1);
							setObject(contact, "icon", getIcon(contacts[i], "icon"));
							add(l, contact);
						}
					}
				}
			}
		}
		add(p, l);
		return p;
	}
	
	/**
	 * Adds the tab and chat panel for a contact; with selectList true the conversation list
	 * "l"+name is selected.
	 */
	public final void addContactTab(Object tabbedPane, String name, boolean selectList) {
		add(tabbedPane, createContactTab(name));
		add(tabbedPane, createChatPanel(name));
		setName(tabbedPane, "t" + name);
		Object obj = null;
		if (selectList && (obj = find(tabbedPane, "l" + name)) != null) {
			select(obj);
		}
	}

	/**
	 * Replaces the main screen with a full error screen; its close_error action drops the client
	 * and returns to the account selector.
	 */
	public final void showConnectError(String error) {
		remove(mainScreen);
		
		popup = createPanel(1);
		Object label =createWidget("label", "message", error, null, 1, 1, 1);
		add(popup, label);
		Object menubar1 = createMenuBar("close_error", "close", -1);
		add(popup, menubar1);
		
		show(popup);
	}
	
	/**
	 * Like showConnectError, but close_error2 returns to the login screen and leaves the client as
	 * it is.
	 */
	public final void showReconnectError(String message) {
		remove(mainScreen);
		
		popup = createPanel(1);
		Object label =createWidget("label", "message", message, null, 1, 1, 1);
		add(popup, label);
		Object menubar1 = createMenuBar("close_error2", "close", -1);
		add(popup, menubar1);
		
		show(popup);
		
	}

	/**
	 * Replaces the current popup, not the main screen, with an error that closes with close_error.
	 */
	public final void showErrorPopup(String message) {
		remove(popup);
		
		popup = createPanel(1);
		Object label =createWidget("label", "message", message, null, 1, 1, 1);
		add(popup, label);
		Object menubar1 = createMenuBar("close_error", "close", -1);
		add(popup, menubar1);
		
		show(popup);
	}

	/**
	 * Records the jid and queues it once; a dialog is created only when none is open, so later
	 * requests wait until the open one is answered.
	 */
	public final void showSubscriptionRequest(String from, String status) {
		trackOpenChat(from);
		if(!subscriptionRequests.contains(from)) {
			subscriptionRequests.addElement(from);
		}
		
		if(subscribeDialog == null) {
			subscribeDialog = createSubscriptionDialog(from);
			show(subscribeDialog);
		} 
	}

	/**
	 * Builds and shows the main screen only when no widget named tp exists, then restores the
	 * saved roster on every call. A failure to remove the popup is printed and ignored so the main
	 * screen still appears.
	 */
	public final void initMainScreen() {
		if(findByName("tp") == null) {
			try {
				remove(popup);
			} catch(Throwable t) {
				t.printStackTrace();
			}
			mainScreen = createMainScreen();
			show(mainScreen);
		}
		restoreRoster();
	}

	/**
	 * Adds or updates the roster entry for a jid; status indexes statusIconPaths, and 5 shows the
	 * item as offline and disabled. The first call builds the main screen if needed. An existing
	 * item only gets a new icon, action and enabled flag, and any exception becomes a connect
	 * error screen.
	 */
	public final void addRosterItem(String jid, String name, int status) {
		try {
			if(mainScreen == null) {
				remove(popup);
				
				mainScreen = createMainScreen();
				show(mainScreen);
			}
			Object item = find(mainScreen, jid);
			if(item == null) {
				trackOpenChat(jid);
					item = newWidget("item");
				// Offline items get addpnix, which no branch of handleAction matches.
				setAction(item, status == 5 ? "addpnix" : "addp");
				// The displayed text is the jid up to its '@' with '%' turned back into '@':
				// bob%host@msn shows as bob@host.
				setString(item, "text", jid.substring(0, 
						jid.indexOf("@") != -1 ? jid.indexOf("@") : jid.length()).replace('%', '@'));
				setString(item, "name", jid);
				
				setObject(item, "icon", loadImage(statusIconPaths[status]));
				setFlag(item, "enabled", status != 5);
				if (!firstContactSelected) {
					setFlag(item, "selected", true);
					firstContactSelected = true;
				}
				
				add(find(mainScreen, "roster"), item);
			} else {
				setAction(item, status == 5 ? "addpnix" : "addp");
				setObject(item, "icon", loadImage(statusIconPaths[status]));
				setFlag(item, "enabled", status != 5);
				repaint(item);
			}
		} catch (Exception e) {
			showConnectError(e.getMessage());
		}
	}
	
	/**
	 * Appends a jid unless it is already present; the array grows by exactly one, so ["a"] with
	 * "b" becomes ["a", "b"].
	 */
	public final void trackOpenChat(String jid) {
		//store jid for later
		if(openChats == null) {
			openChats = new String[1];
			openChats[0] = jid;
		} else {
			for(int i = 0; i < openChats.length; i++) {
				if(openChats[i].equals(jid)) {
					return;
				}
			}
			String[] tmp = new String[openChats.length+1];
			for(int i = 0; i < openChats.length; i++) {
				tmp[i] = openChats[i];
			}
			tmp[tmp.length-1] = jid;
			openChats = tmp;
		}
	}
	
	/**
	 * Removes the last matching entry by copying the others into an array one shorter; when
	 * nothing is left openChats goes back to null, the state trackOpenChat starts from.
	 */
	private void removeOpenChat(String name) {
		if(openChats != null) {
			int toRemove = -1;
			for(int i = 0; i < openChats.length; i++) {
				if(openChats[i].equals(name)) {
					toRemove = i;
				}
			}
			if(toRemove >= 0) {
				String[] tmp = new String[openChats.length - 1];
				int ch = 0;
				for(int i = 0; i < openChats.length; i++) {
					if(i != toRemove) {
						tmp[ch++] = openChats[i];
					}
				}
				if(tmp.length == 0) {
					openChats = null;
					return;
				}
				openChats = tmp;
			}
		}
	}

	/**
	 * Stores openChats as one record: an int count followed by each jid written with writeUTF. An
	 * existing store is deleted and recreated so it holds only this record, which restoreRoster
	 * expects. Errors are ignored, and a store that was opened is closed afterwards.
	 */
	public final void saveRoster() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("roster", true);
			if (rs.getNumRecords() > 0) { // replace the stored roster
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("roster");
				rs = RecordStore.openRecordStore("roster", true);
			}
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeInt(openChats.length);
			for(int i = 0; i < openChats.length; i++) {
				os.writeUTF(openChats[i]);
			}
			byte[] array = baos.toByteArray();
			rs.addRecord(array, 0, array.length);
		} catch (Exception e) {
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e1) {
			}
		}	
	}
	
	/**
	 * Reads the single record written by saveRoster; the store is recreated on each save, so in
	 * MIDP record stores that first record has id 1. Each jid goes back into openChats and, with
	 * showOffline set, into the roster as an offline item. Read errors are ignored.
	 */
	public final void restoreRoster() {
		System.out.println("restore()");
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("roster", true);
			if (rs.getNumRecords() == 1) {
				byte[] array = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(array);
				DataInputStream is = new DataInputStream(bais);
				int len = is.readInt();
				for(int i = 0; i < len; i++) {
					String tmpJid = is.readUTF();
					trackOpenChat(tmpJid);
					if(showOffline == true)  {
						addRosterItem(tmpJid, "a", 5);
					}
				}
			}
		} catch (Exception e) {
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e1) {
			}
		}	
	}

	/**
	 * Copies the three network checkboxes into ChatMidlet.checkedAccounts and returns false when
	 * none is ticked.
	 */
	public final boolean readAccountSelection(Object loginScreen) {
		ChatMidlet.checkedAccounts[0] = getBoolean(find(loginScreen, "cb_msn"), "selected");
		ChatMidlet.checkedAccounts[1] = getBoolean(find(loginScreen, "cb_aim"), "selected");
		ChatMidlet.checkedAccounts[2] = getBoolean(find(loginScreen, "cb_yahoo"), "selected");
		if (!ChatMidlet.checkedAccounts[0] && !ChatMidlet.checkedAccounts[1] && !ChatMidlet.checkedAccounts[2]) { //no accounts selected
			return false;
		}
		return true;
	}
	
	/**
	 * Finds the first ticked account with neither a stored name nor a stored password, puts its
	 * caption on the given form and selects it; returns false when every ticked account already
	 * has data.
	 */
	public final boolean chooseAccount(Object popup) {
		for (int i = 0; i < accountLabels.length; i++) {
			if (ChatMidlet.getName(i) == null && ChatMidlet.getPass(i) == null && ChatMidlet.checkedAccounts[i] == true) {
				setString(find(popup, "capt_text"), "text", accountLabels[i]);
				selectedAccount = i;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Names over 10 characters are cut to 7 plus "...", so a tab text is at most 10 characters.
	 * For example "abcdefghijk" becomes "abcdefg...".
	 */
	public final String abbreviateName(String name) {
		String val;
		if (name.length() > 10) {
			val = name.substring(0, 7) + "...";
		} else {
			val = name;
		}
		return val;
	}

	/**
	 * Accepts the form only when name and password both have at least three characters; the
	 * profile string for selectedAccount is then rebuilt and written.
	 */
	public final boolean saveCredentials() {
		if(getString(findByName("untf"), "text").length() > 2 &&
		   getString(findByName("ptf"), "text").length() > 2) {
			ChatMidlet.profiles[selectedAccount] = "name='" + getString(findByName("untf"), "text") +
												"' pass='" + getString(findByName("ptf"), "text") + 
												"' registered='" + "" + "'" ;
			ChatMidlet.writeProfiles();
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Wakes the MIDlet, opens a chat tab for the sender if it has none yet, appends the message as
	 * an item that opens with show_message, and plays the alert sound.
	 */
	public final void showIncomingMessage(String from, String message) {
		midlet.backFromSleep();
		Object list = null;
		if((list = find(mainScreen, "l" + from)) == null) {
			System.out.println("list==null");
			addContactTab(mainScreen, from, true);
			list = find(mainScreen, "l" + from);
		}
		Object newWidget = createWidget("item", null, message, "show_message", -1, -1, -1);	
		add(list, newWidget);
		playSound();
	}
	
	/**
	 * Opens a chat tab for a room and adds the local user as an occupant, named by the name of
	 * profile 0. The colour follows the room's component count before adding, so in a new room the
	 * user gets the first colour.
	 */
	public final void openChat(String room) {
		add(mainScreen, createContactTab(room));
		add(mainScreen, createMsnChatPanel(room));
		setName(mainScreen, "t" + room);
		Object obj = null;
		if ((obj = find(mainScreen, "l" + room)) != null) {
			select(obj);
		}
		Object roomWidget = find(roomTree, room);
		int component = 0;
		if(roomWidget == null) {
			roomWidget = newWidget("room");
			setString(roomWidget, "name", room);
			add(roomTree, roomWidget);
		} else {
			component = getInt(roomWidget, "component");
		}
			Object me = createWidget("ocupant", ChatMidlet.getName(0) , null, null, -1, -1, -1);
			setInt(me, "colour", occupantColours[component % occupantColours.length]);
			add(roomWidget, me);
	}

	/**
	 * Splits roomID at the first '/' into room and sender; with no '/' the sender is empty. A
	 * sender found in roomTree is shown on its own line in its occupant colour above the message;
	 * otherwise only the message is added.
	 */
	public final void appendRoomMessage(String roomID, String message) {
		midlet.backFromSleep();
		String room = roomID.indexOf('/') == -1 ? roomID : roomID.substring(0, roomID.indexOf('/'));
		String from = roomID.indexOf('/') == -1 ? "" : roomID.substring(roomID.indexOf('/') + 1);
		Object list = find(mainScreen, "l" + room);
		Object occupant = find(find(roomTree, room), from);
		Object newWidget = null;
		if(occupant == null) {
			newWidget = createWidget("item", null, message, null, -1, -1, -1);
			add(list, newWidget);
		} else {
		 	newWidget = createWidget("item", null, getString(occupant, "name"), null, -1, -1, -1);
		 	setInt(newWidget, "colour", getColour(occupant, "colour"));
		 	add(list, newWidget);
		 	newWidget = createWidget("item", null, message, null, -1, -1, -1);
		 	add(list, newWidget);
		}

		playSound();
	
	}

	/**
	 * Routes a key press to handleAction. A component's action is that of its nearest enclosing
	 * panel, found by walking up getParent, so every widget on a screen shares its panel's action.
	 */
	public final void dispatchAction(Object component) {
		// A null component on the image preview (the popup with the send_image action) sends the
		// captured image with its progress popup; other popups take their own action.
		if(component == null && "send_image".equals(getAction(popup, "action"))) {
			sendImage(pendingContact);
			return;
		}
		if(component == null) {
			//popups
			handleAction(popup, (String)getAction(popup, "action"));
			return;
		}
		Object panel = getParent(component);
		while(!"panel".equals(getType(panel))) {
			panel = getParent(panel);
		}
		handleAction(component, (String)getAction(panel, "action"));
	}

	/**
	 * Flips menuVisible; with no component the focus goes to the message label when one exists,
	 * else to the image preview label.
	 */
	public final void toggleMenu(Object component) {
		menuVisible = !menuVisible;
		if(component == null) {
			Object message = findByName("message");
			if(message != null) {
				setFocus(message);
			} else  {
				setFocus(imageLabel);
			}
		}
		setFocus(component);
	}

	/**
	 * Maps game keys on the chat screens. On a message textarea, whose name starts with m, UP,
	 * DOWN and FIRE pass a key on to the matching list "l"+jid. LEFT and RIGHT move between the
	 * roster, the message field and the list of the current or selected tab when the textarea is
	 * empty or a list has focus.
	 */
	public final void handleGameKey(int keyCode, Object component) {
		String type = null;
		String name = null;
		if(component != null) {
			type = getType(component);
			name = getString(component, "name");
		}
		switch (getGameAction(keyCode)) {
		case UP: {
			if("textarea".equals(type) && name.startsWith("m")) {
				Object l = findByName("l" + name.substring(1));
				if(l!=null) {
					sendKey(l, false, false, 0, 38, "item", null);
				}
			} else if(!menuVisible && ("textfield".equals(type) || "checkbox".equals(type)) || "button".equals(type)) {
				activate(component);
			} 
			break;
		}
		case LEFT: {
			if("textarea".equals(type) && name.startsWith("m")) {
				if(getString(component, "text").equals("")) {
					//history:
					String id = currentTab(mainScreen);
					if("contacts".equals(id)) {
						select(findByName("roster"));
					} else {
						select(findByName("m" + id.substring(1)));
					}
				}
			} else if("list".equals(type)) {
				String id = currentTab(mainScreen);
				if("contacts".equals(id)) {
					select(findByName("roster"));
				} else {
					select(findByName("m" + id.substring(1)) != null ? 
										findByName("m" + id.substring(1)) : 
										findByName("l" + id.substring(1)));
				}
			} 
			break;
		}
		case RIGHT: {
			if("textarea".equals(type) && name.startsWith("m")) {
				if(getString(component, "text").equals("")) {
					String id;
					if((id = selectedTab(mainScreen)) != null) {
						select(findByName("m" + id.substring(1)));
					}
				}
			} else if("list".equals(type)) {
				String id;
				if((id = selectedTab(mainScreen)) != null) {
					Object c;
					if((c = findByName("m" + id.substring(1))) != null) {
						select(c);
					} else
						if((c = findByName("l" + id.substring(1))) != null ) {
							select(c);
						} else {
							select(findByName("roster"));
						}
				}
			} 
			break;
		}
		case DOWN: {
			if("textarea".equals(type) && name.startsWith("m")) {
				Object l = findByName("l" + name.substring(1));
				if(l!=null) {
					sendKey(l, false, false, 0, 40, "item", null);
				}
			} else if(!menuVisible && ("textfield".equals(type) || "checkbox".equals(type)) || "button".equals(type)) {
				press(component);
			} 
			break;
		}
		case FIRE: {
			if("textarea".equals(type) && name.startsWith("m")) {
				Object l = findByName("l" + name.substring(1));
				if(l!=null) {
					sendKey(l, false, false, 32, '\n', "item", null);
				}
			}
			break;
		}
		}
	}
}
