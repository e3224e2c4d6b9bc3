/*
 * Runs a chat client on its own thread that talks to a proxy server over two sockets, one used
 * only for writing and one only for reading. The reader sends a sync element carrying a time-based
 * id. It then tokenizes the incoming XML-like stream and passes each top-level start tag to a
 * parse method, which updates the midlet's screens, flags and stored profiles. When the server
 * echoes the sync id, parseSync writes the login and any gateway registrations. The send methods
 * write hand-built stanzas to the same output stream. All parsers share one tokenizer state, so
 * each must consume its element through the end tag before readStanzas reads the next one.
 */
package unnamed;

import chat.ChatMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The constructor calls start, so run opens the streams on the new thread; until it has, output is
 * null and every send method fails inside its catch and reports the error.
 */
public final class XmppClient extends Thread {

    // account info
    public String userName;

    /**
     * Sent in the login element by parseSync; parseUserUpdate can replace it with a
     * server-generated password.
     */
    public String password;

    /**
     * parsePresence compares this with each sender's bare JID, so the user's own presence is never
     * added to the roster.
     */
    public String fullJid; //userName@domain

    /**
     * Read one byte at a time by readChar; parseSocketData also reads raw image bytes from it
     * directly.
     */
    public InputStream input;

    /**
     * Shared by every send method and by parsers that write replies; no locking is done around
     * writes.
     */
    public OutputStream output;

    public StreamConnection outConnection;

    public StreamConnection inConnection;

    /**
     * Set when a '<' starts a tag. It stays set after a self-closing start tag, so the following
     * '>' is reported as an end token, and it also stays set after an end tag.
     */
    private boolean inTag;

    /**
     * Name of the last start or end tag; null after a text token and unchanged by the '>' that
     * closes a self-closing tag.
     */
    public String tagName;

    /**
     * Text of the last text token, with entities and UTF-8 already decoded by readValue.
     */
    public String text;

    /**
     * Attributes of the last start tag, cleared by each new tag or text token, so parsers must
     * read them before reading children.
     */
    private Hashtable attributes = new Hashtable();

    /**
     * One-character lookahead shared by readToken, readName and readValue; each leaves it on the
     * character that stopped it.
     */
    private int currentChar;

    /**
     * Also carries the result out of the recursive call that skips a declaration such as an XML
     * prolog.
     */
    private int tokenType = 0;

    /**
     * Set when the client is built; sendSync sends it and parseSync only logs in if the server
     * sends the same number back.
     */
    private long syncId = System.currentTimeMillis();

    /**
     * Indexes 1 to 4 are the show values that parsePresence maps to status codes 1 to 4; index 0
     * stands for a presence without a show child.
     */
    public static final String[] statusNames = {
        null, "chat", "dnd", "away", "xa"
    };

    public XmppClient(String domain,
                      String host,
                      String userName,
                      String password,
                      String resource) {
        this.userName = userName;
        this.password = password;

        // Bare JID used only to filter out the user's own presence.
        fullJid = userName + "@" + domain;

        inTag = false;

        // Started last, so run sees all the fields assigned above.
        this.start();
    }

    public final void close() {
        // The streams and connections are closed in order, and the first one that throws skips the
        // rest without any report.
        try {

            input.close();
            output.close();
            inConnection.close();
            outConnection.close();

        } catch (Exception exception) {
        }
    }

    private void sendSync() throws IOException {
        try {
            // Written as UTF-8 and flushed at once, because login cannot start until the server
            // echoes this id.
            output.write((("<sync num='" + syncId + "'/>").getBytes("UTF-8")));
            output.flush();
        } catch (Exception exception) {
            showError("LOGIN" + exception.getMessage());
        }
    }

    //Thread

    public final void run() {
        try {

            //socket conection; the system property proxy.host replaces the default proxy address
            String host = System.getProperty("proxy.host");
            // Without the property, a fixed default address is used.
            if (host == null) {
                host = "203.0.113.7";
            }
            // Outgoing data goes to port 8089 and incoming data comes from port 8087, on separate
            // connections.
            outConnection = (StreamConnection) Connector.open("socket://" + host + ":8089");
            inConnection = (StreamConnection) Connector.open("socket://" + host + ":8087");

            output = outConnection.openOutputStream();
            input = inConnection.openInputStream();
            try {
                // The sync must go out before reading, since the server's sync reply is what
                // triggers the login in parseSync.
                sendSync();
                readStanzas();
            } catch (Exception exception) {
                // Errors while reading are only printed, and the thread then ends without telling
                // the user.
                exception.printStackTrace();
            }

            return;

        } catch (Exception exception) {
            // Only failures while opening sockets or streams reach the popup.
            ChatMidlet.canvas.showErrorPopup("RUN open" + exception.getMessage());
            return;
        }
    }

    // asks the server to refresh: <refresh/>

    public final void sendRefresh() {
        try {
            // reset before the request goes out, so an answer that comes at once is not overwritten
            ChatMidlet.refreshed = false;
            // The server's refresh element is handled by parseRefresh, which sets the flag back to
            // true.
            output.write("<refresh/>".getBytes("UTF-8"));
            output.flush();

        } catch (Exception exception) {
            showError("REFRESH" + exception.getMessage());
        }

    }

    public final void sendMessage(String receiver, String from, String body) {
        try {
            // loggedin is false while the write is in progress and true again only after the flush
            // succeeds, so it stays false after a failed send.
            ChatMidlet.loggedin = false;

            // Only the body is escaped; the receiver goes into the attribute unchanged.
            String s = "<message to='" + receiver + "' type='chat'><body>"
                    + escapeXml(body) + "</body></message>";
            output.write(s.getBytes("UTF-8"));
            output.flush();
            ChatMidlet.loggedin = true;

        } catch (Exception exception) {
            showError("SEND MESSAGE" + exception.getMessage());
        }
    }

    public final void sendBinary(String binaryJid, byte[] data, String stype) {
        try {

            // Clears loggedin before the sender takes the stream.
            ChatMidlet.loggedin = false;

            new ImageSender(output, binaryJid, data);
        } catch (Exception exception) {
            showError("SEND MESSAGE" + exception.getMessage());
        }
    }

    public final void sendPresence(String to, String type, String show,
            String status, int priority) {
        try {
            // Same loggedin handling as sendMessage.
            ChatMidlet.loggedin = false;

            String s;

            // A closing tag is added only when a child element is written, under the same test
            // that picks " >" over " />". For example, all nulls and priority 0 give "<presence
            // />", and show "away" gives "<presence  ><show>away</show></presence>".
            s = "<presence "
                    + (type == null ? "" : "type='" + escapeXml(type) + "'")
                    + (to == null ? "" : " to='" + escapeXml(to) + "'")
                    + (show != null || status != null || priority != 0
                    ? " >" : " />") + (show == null ? "" : "<show>" + escapeXml(show)
                    + "</show>")
                    + (status == null ? "" : "<status>" + escapeXml(status)
                    + "</status>")
                    + (priority == 0 ? "" : "<priority>" + Integer.toString(priority)
                    + "</priority>")
                    + (show == null && status == null && priority == 0 ? "" : "</presence>");

            // Priority 0 counts as absent, so a priority of zero is never sent.
            output.write(s.getBytes("UTF-8"));
            output.flush();
            ChatMidlet.loggedin = true;

        } catch (Exception exception) {
            showError("SEND PRESENCE" + exception.getMessage());
        }

    }

    public final void sendSubscribe(String to) {
        try {
            // The from address uses the fixed server domain and the "/mobile" resource, not the
            // domain given to the constructor. The two writes together form one element, and the
            // flush comes after both.
            output.write(("<presence type='subscribe' from='"
                    + this.userName + "@"
                    + "chatserver.example" + "/mobile' ").getBytes());

            // The target is not escaped, and getBytes uses the platform default encoding here
            // rather than UTF-8.
            output.write(("to='" + to + "'/>").getBytes());

            output.flush();
        } catch (Exception exception) {
            showError("SUBSCRIBE" + exception.getMessage());
        }
    }

    public final void joinRoom(String room) {
        try {
            // Room join presence: the MUC namespace child below marks it as a group chat join.
            output.write(("<presence from='" + userName + "@"
                    + "chatserver.example" + "/mobile' ").getBytes());
            output.write(("to='" + room + "'>").getBytes());
            output.write("<x xmlns='http://jabber.org/protocol/muc'/>".getBytes());
            output.write("</presence>".getBytes());
            output.flush();
        } catch (Exception exception) {
            showError("JOIN ROOM" + exception.getMessage());
        }
    }

    public final void sendInvite(String to, String room) {
        try {
            // The room is passed in the jabber:x:conference child, and the body is fixed text.
            output.write(("<message from='" + userName + "@" + "chatserver.example" + "/mobile' to='" + to + "'>").getBytes());
            output.write("<body>Join the IM7 conference</body>".getBytes());
            output.write(("<x jid='" + room + "' xmlns='jabber:x:conference'/>").getBytes());
            output.write("</message>".getBytes());
            output.flush();
        } catch (Exception exception) {
            showError("INVITE" + exception.getMessage());
        }
    }

    public final void setRosterItem(String from, String itemName, Enumeration group, String subscr) {
        try {
            ChatMidlet.loggedin = false;

            // The name and subscription attributes are added only when they are non-null. For
            // example, ("a@b", null, g, "both") gives item jid='a@b' subscription='both'.
            String str = "<iq type='set'>"
                    + "<query xmlns='jabber:iq:roster'>"
                    + "<item jid='" + escapeXml(from) + "'"
                    + (itemName == null ? "" : " name='"
                    + escapeXml(itemName) + "'")
                    + (subscr == null ? "" : " subscription='"
                    + escapeXml(subscr) + "'")
                    + ">"
                    + "</item></query></iq>";

            output.write(str.getBytes("UTF-8"));

            output.flush();
            ChatMidlet.loggedin = true;
        } catch (Exception exception) {
            showError("SET CONTACT" + exception.getMessage());
        }
    }

    /**
     * Gateway 0 is msn, 1 is aim and 2 is yahoo; any other value sends an empty transport name.
     */
    public final void registerTransport(int gateway) {
        try {
            String protocol = "";

            switch (gateway) {
                case 0:
                    protocol = "msn";
                    break;
                case 1:
                    protocol = "aim";
                    break;
                case 2:
                    protocol = "yahoo";
                    break;
                default:
                    break;
            }
            // The credentials come from the midlet's stored profile for this gateway.
            String uname = ChatMidlet.getName(gateway);
            String passwd = ChatMidlet.getPass(gateway);

            String command = "<register transport='" + protocol + "' uname='" +
                    escapeXml(uname) + "' pass='" + escapeXml(passwd) + "'/>";

            output.write(command.getBytes("UTF-8"));
            output.flush();

            // The profile is marked registered only after the write and flush succeed, and it is
            // then persisted.
            ChatMidlet.profiles[gateway] = "name='" + ChatMidlet.getName(gateway) + "' pass='" + ChatMidlet.getPass(gateway) + "' registered='true'";

            ChatMidlet.writeProfiles();
        } catch (Exception exception) {
            showError("REGISTER" + exception.getMessage());
        }

    }

    /**
     * Called just after the iq start tag, so type, id and from are read from it before any child
     * token replaces the attributes.
     */
    public final void parseIq() throws IOException {
        String type = getAttribute("type");
        String id = getAttribute("id");
        String from = getAttribute("from");
        // A missing type attribute makes this call throw.
        if (type.equals("error")) {
            // An error reply to the reg2 request means the gateway rejected the credentials.
            if (id.equals("reg2")) {
                ChatMidlet.canvas.showConnectError(
                        "User information not verified for " + from + " server");
            }
            // The text of each error child is shown, and all other children are skipped.
            for (; readToken() == 2;) {
                if (tagName.equals("error")) {
                    if (id.equals("auth")) {
                        ChatMidlet.canvas.showConnectError(readText());
                    } else {
                        ChatMidlet.canvas.showConnectError(readText());
                    }
                } else {
                    skipElement();
                }
            }

        } else if (type.equals("result") && id != null && id.equals("auth")) {
            // Consumes the end of an empty auth result, then sends the initial presence with no
            // attributes or children.
            readToken();
            this.sendPresence(null, null, null, null, 0);

            ChatMidlet.loggedin = true;
            return;

        } else if (type.equals("result") && id != null && id.equals("reg2")) {
            // The gateway's JID prefix selects the profile slot: msn 0, aim 1, yahoo 2, google 3.
            // Any other prefix saves nothing.
            int netType = -1;
            if (from.startsWith("msn")) {
                netType = 0;
            } else if (from.startsWith("aim")) {
                netType = 1;
            } else if (from.startsWith("yahoo")) {
                netType = 2;
            } else if (from.startsWith("google")) {
                netType = 3;
            }


            if (netType >= 0) {
                ChatMidlet.profiles[netType] = "type='" + from + "' name='" + ChatMidlet.getName(netType) + "' pass='" + ChatMidlet.getPass(netType) + "' registered='true'";

                ChatMidlet.writeProfiles();
            }

            // Adds the gateway to the roster under the name "<from> Gateway", subscribes to it
            // both ways, and then announces availability with a bare presence.
            output.write(("<iq type='set' from='" + this.userName + "@" + "chatserver.example" + "' id='roster1'> <query xmlns='jabber:iq:roster'> <item jid='" + from + "' name='" + from + " Gateway'/> </query></iq>").getBytes());

            output.flush();

            output.write(("<presence type='subscribe' from='" + this.userName + "@" + "chatserver.example" + "' to='" + from + "'/>").getBytes());

            output.write(("<presence type='subscribed' from='" + this.userName + "@" + "chatserver.example" + "' to='" + from + "'/>").getBytes());

            output.flush();

            output.write(("<presence/>").getBytes());

            output.flush();
            // the rest of the iq, so the reader goes on with the next stanza
            skipElement();

        } else {
            // Covers every other iq, such as get, set or other results; only query children are
            // looked at.
            for (; readToken() == 2;) {
                if (tagName.equals("query")) {
                    // A query without an xmlns attribute throws here.
                    if (getAttribute("xmlns").equals("jabber:iq:roster")) {
                        // Each roster item's attributes and group are read, and its children are
                        // consumed so the loop stays on the next item.
                        while (readToken() == 2) {
                            if (tagName.equals("item")) {
                                String contactType = getAttribute("type");
                                String contactJID = getAttribute("jid");
                                String name = getAttribute("name");
                                String subscription = getAttribute("subscription");
                                String ask = getAttribute("ask");
                                // The resource is dropped, so "a@b/phone" becomes "a@b".
                                int slashPos = contactJID.indexOf('/');
                                if (slashPos != -1) {
                                    contactJID = contactJID.substring(0, slashPos);
                                }

                                String groupName = null;
                                while (readToken() == 2) {
                                    if (tagName.equals("group")) {
                                        groupName = readText();
                                        continue;
                                    }
                                    skipElement();
                                }
                            } else {
                                skipElement();
                            }
                        }

                    } else if (getAttribute("xmlns").equals("jabber:iq:version")) {
                        // The query's children are skipped first, then a version reply with the
                        // same id is sent back to the sender.
                        while (readToken() == 2) {
                            skipElement();
                        }
                        output.write(("<iq type='result' id='" + escapeXml(id) + "' to='" + escapeXml(from) + "'><query xmlns='jabber:iq:version'><name>mobber</name><version>bla1.1.0</version><os>J2ME</os></query></iq>").getBytes());
                        output.flush();

                    } else {
                        skipElement();
                    }
                } else {
                    skipElement();
                }
            }
        }
    }

    /**
     * Must be called right after a start tag. It gathers text tokens until a token carries that
     * same tag name again or the stream ends. For "<status/>", the '>' end token keeps tagName
     * "status", so the result is "".
     */
    public final String readText()
            throws IOException {
        String tag = tagName;
        StringBuffer stringbuffer = new StringBuffer("");
        // Text tokens set tagName to null, which never matches, so they never stop the loop.
        for (int j = readToken(); !tag.equals(tagName) && j != 1; j = readToken()) {
            if (j == 4) {
                stringbuffer.append(text);
            }
        }

        return stringbuffer.toString();
    }

    /**
     * Called after a start tag. It reads until the matching end tag, recursing into each nested
     * start tag so that nested end tags are consumed at their own level.
     */
    public final void skipElement() throws IOException {
        int j = 0;
        do {
            // Text tokens are ignored.
            j = readToken();
            // an end tag, or the end of the stream
            if (j == 3 || j == 1) {
                break;
            }
            if (j == 2) {
                skipElement();
            }
        } while (true);
    }

    /**
     * The from and type attributes are taken from the presence tag before its children are read.
     */
    public final void parsePresence() throws IOException {
        // Any incoming presence sets loggedin.
        ChatMidlet.loggedin = true;

        String from = getAttribute("from"),
                type = getAttribute("type");
        String status = "";
        String show = null;
        // Only status and show are kept. The loop stops at the first token that is not a start
        // tag, normally the presence end tag.
        while (readToken() == 2) {
            String tag = this.tagName;
            if (tag.equals("status")) {
                status = readText();
                continue;
            } else if (tag.equals("show")) {
                show = readText();
                continue;
            }
            skipElement();
        }

        int userStatus;
        // A sender that has a resource and contains no '%' goes to the occupant list with its full
        // JID, and the roster is not touched.
        if (from.indexOf('%') == -1 && from.indexOf('/') != -1) {
            ChatMidlet.canvas.updateOccupant(from, type);
            return;
        } else {
            // 7 is used for a show value that matches none of the names.
            userStatus = 7;
            // Example: show "dnd" gives 2, and no show child gives 0.
            if (show == null) {
                userStatus = 0;
            } else if (show.equals(statusNames[1])) {
                userStatus = 1;
            } else if (show.equals(statusNames[2])) {
                userStatus = 2;
            } else if (show.equals(statusNames[3])) {
                userStatus = 3;
            } else if (show.equals(statusNames[4])) {
                userStatus = 4;
            }

            // These types override the show value with 5, so "unavailable" with show "away" gives
            // 5.
            if (type != null && (type.equals("unavailable") || type.equals("unsubscribed") || type.equals("error"))) {
                userStatus = 5;
            }

            // A subscribe request is shown for approval together with its status text, and the
            // roster is not updated.
            if (type != null && type.equals("subscribe")) {
                ChatMidlet.canvas.showSubscriptionRequest(from, status);
            } else {
                String contactJID;
                // The resource is dropped so that a contact has one roster entry whatever resource
                // it uses.
                if (from.indexOf('/') == -1) {
                    contactJID = from;
                } else {
                    contactJID = from.substring(0, from.indexOf('/'));
                }

                // own presence is not shown as a contact
                if (!fullJid.equals(contactJID)) {
                    ChatMidlet.canvas.addRosterItem(contactJID, status, userStatus);
                }
            }
            return;
        }

    }

    /**
     * from and type are read before the children replace the attributes; body stays null when
     * there is no body child.
     */
    public final void parseMessage()
            throws IOException {
        String from = getAttribute("from"),
                type = getAttribute("type");
        String body = null;
        String subject = null;
        while (readToken() == 2) {
            String tag = this.tagName;
            if (tag.equals("body")) {
                body = readText();
                continue;
            } else if (tag.equals("subject")) {
                subject = readText();
                continue;
            }
            skipElement();
        }

        // Group chat keeps the full from, which includes the part after '/', while other messages
        // are matched to contacts by bare JID.
        if ("groupchat".equals(type)) {
            ChatMidlet.canvas.appendRoomMessage(from, body);
        } else {
            String contactJID;
            if (from.indexOf('/') == -1) {
                contactJID = from;
            } else {
                contactJID = from.substring(0, from.indexOf('/'));
            }

            ChatMidlet.canvas.showIncomingMessage(contactJID, body);
        }
    }

    /**
     * Only applies while the stored user name is the "no" value, the same value that makes
     * parseSync ask the server to generate a user; the received credentials are then saved.
     */
    public final void parseUserUpdate()
            throws IOException {
        if (ChatMidlet.uName.equals("no")) {
            ChatMidlet.uName = userName = getAttribute("uname");
            ChatMidlet.password = password = getAttribute("pass");
            ChatMidlet.writeProfiles();
        }
        // Consumes the rest of the element so the stanza loop stays in step.
        for (; readToken() == 2;) {
            skipElement();
        }

    }

    /**
     * Any registration element switches to the main screen, even one whose type matches none of
     * the three cases.
     */
    public final void parseRegistration()
            throws IOException {
        ChatMidlet.canvas.initMainScreen();

        // Each known type fills that gateway's profile slot with type, name, password and
        // registered='true', and saves the profiles.
        if (getAttribute("type").equals("regmsn")) {
            ChatMidlet.profiles[0] = "type='msn' name='" + ChatMidlet.getName(0) + "' pass='" + ChatMidlet.getPass(0) + "' registered='true'";

            ChatMidlet.writeProfiles();

        } else if (getAttribute("type").equals("regaim")) {
            ChatMidlet.profiles[1] = "type='aim' name='" + ChatMidlet.getName(1) + "' pass='" + ChatMidlet.getPass(1) + "' registered='true'";

            ChatMidlet.writeProfiles();

        } else if (getAttribute("type").equals("regyahoo")) {
            ChatMidlet.profiles[2] = "type='yahoo' name='" + ChatMidlet.getName(2) + "' pass='" + ChatMidlet.getPass(2) + "' registered='true'";

            ChatMidlet.writeProfiles();

        }
        // Consumes the rest of the element so the stanza loop stays in step.
        for (; readToken() == 2;) {
            skipElement();
        }

    }

    public final void parseNotice()
            throws IOException {
        // The type attribute is passed on as the account to select.
        String type = getAttribute("type");
        ChatMidlet.canvas.selectAccount(type);

        for (; readToken() == 2;) {
            skipElement();
        }

    }

    /**
     * The id attribute is taken as the room, and its chat is opened.
     */
    public final void parseConferenceInvite()
            throws IOException {
        String from = getAttribute("id");
        System.out.println("parseConferenceInvite " + from);
        ChatMidlet.canvas.openChat(from);


        // The element is consumed before the reply is written.
        for (; readToken() == 2;) {
            skipElement();
        }

        // Joins the room using the name stored in profile 0 as the nickname.
        output.write(("<presence to='" + from + "/" + ChatMidlet.getName(0) + "'/>").getBytes());

        output.flush();
        System.out.println("parsedConferenceInvite");
    }

    /**
     * Handles the reply to requestUrl: a length attribute, then that many raw bytes read straight
     * from the input stream, outside the tokenizer.
     */
    public final void parseSocketData()
            throws IOException {

        // Progress starts at 30 before any byte arrives.
        ChatMidlet.canvas.updateProgress(30);
        System.out.println("parseSocketGet()");

        // A missing or non-numeric length throws, which ends the reader loop.
        int dataLen = Integer.parseInt(getAttribute("length"));
        System.out.println("data len " + dataLen);
        if (dataLen < 0) {
            throw new IOException("Invalid data length " + dataLen);
        }
        // The element must be fully consumed first, because the raw bytes follow its closing '>'
        // directly.
        for (; readToken() == 2;) {
            skipElement();
        }

        // A zero length shows no image.
        if (dataLen == 0) {
            ChatMidlet.canvas.showDownloadedImage(null);
        } else {
            byte iconData[] = new byte[dataLen];
            int bytepos = 0;
            while (bytepos < dataLen) {
                // A read may return fewer bytes than asked for, so reading repeats until the
                // buffer is full.
                int count = input.read(iconData, bytepos, dataLen - bytepos);
                if (count < 0) {
                    throw new IOException("Unexpected end of stream");
                }
                bytepos += count;
                // Example: with 100 bytes, 50 read gives 5000/101 = 49, and all 100 give 99, so
                // this loop never reports 100.
                ChatMidlet.canvas.updateProgress((bytepos * 100) / (dataLen + 1));
                System.out.println(bytepos);
            }

            ChatMidlet.canvas.showDownloadedImage(iconData);
        }
    }

    public final void parseRefresh()
            throws IOException {

        // Tells the UI that the refresh request from sendRefresh got an answer.
        ChatMidlet.refreshed = true;
        skipElement();
    }

    /**
     * The server's echo of sendSync. Only a matching number starts the login, and a mismatch shows
     * a popup.
     */
    public final void parseSync()
            throws IOException {
        // A missing or non-numeric num throws, which ends the reader loop.
        long num = Long.parseLong(getAttribute("num"));
        if (num == syncId) {

            // With no stored account, the user name is "no", and the server is asked to generate a
            // user instead of logging in.
            String loginS = (userName.equals("no")) ? "<generate_user/>" : "<login uname='" + escapeXml(userName) + "'" + " pass='" + escapeXml(password) + "'/>";

            // Each checked gateway that is not yet registered gets a register element. Its profile
            // is marked registered in memory only, since writeProfiles is not called here.
            if (ChatMidlet.checkedAccounts[0]) {
                if (!ChatMidlet.getReg(0)) {
                    loginS += "<register transport='msn' uname='" + escapeXml(ChatMidlet.getName(0)) + "' pass='" + escapeXml(ChatMidlet.getPass(0)) + "'/>";

                    ChatMidlet.profiles[0] = "name='" + ChatMidlet.getName(0) + "' pass='" + ChatMidlet.getPass(0) + "' registered='true'";
                }
            }

            if (ChatMidlet.checkedAccounts[1]) {
                if (!ChatMidlet.getReg(1)) {
                    loginS += "<register transport='aim' uname='" + escapeXml(ChatMidlet.getName(1)) + "' pass='" + escapeXml(ChatMidlet.getPass(1)) + "'/>";

                    ChatMidlet.profiles[1] = "name='" + ChatMidlet.getName(1) + "' pass='" + ChatMidlet.getPass(1) + "' registered='true'";
                }
            }

            if (ChatMidlet.checkedAccounts[2]) {
                if (!ChatMidlet.getReg(2)) {
                    loginS += "<register transport='yahoo' uname='" + escapeXml(ChatMidlet.getName(2)) + "' pass='" + escapeXml(ChatMidlet.getPass(2)) + "'/>";

                    ChatMidlet.profiles[2] = "name='" + ChatMidlet.getName(2) + "' pass='" + ChatMidlet.getPass(2) + "' registered='true'";
                }
            }

            // After the register elements, each checked gateway also gets a login element.
            if (ChatMidlet.checkedAccounts[0]) {
                loginS += "<loginmsn/>";
            }

            if (ChatMidlet.checkedAccounts[1]) {
                loginS += "<loginaim/>";
            }

            if (ChatMidlet.checkedAccounts[2]) {
                loginS += "<loginyahoo/>";
            }

            // Everything goes out in one write. For example, with msn registered and yahoo
            // unregistered, both checked, it sends: login, register yahoo, loginmsn, loginyahoo.
            output.write(loginS.getBytes("UTF-8"));
            output.flush();

            // Consumes the rest of the sync element before the stanza loop continues.
            skipElement();
        } else {
            ChatMidlet.canvas.showErrorPopup("Unexpected error occurred! Please try again later.");
        }
    }

    /**
     * Main read loop on the run thread: each top-level start tag goes to the parser for its name,
     * and unknown tags are skipped whole.
     */
    private void readStanzas() throws IOException {
        int j = 0;
        do {
            j = readToken();
            // An end tag, a text token or the end of the stream ends reading for good.
            if (j != 2) {
                break;
            }
            String tag = this.tagName;
            if (tag.equals("message")) {
                parseMessage();
            } else if (tag.equals("presence")) {
                parsePresence();
            } else if (tag.equals("iq")) {
                parseIq();
            } else if (tag.equals("bajtaup")) {
                parseUserUpdate();
            } else if (tag.equals("bajtai")) {
                parseRegistration();
            } else if (tag.equals("bajtae")) {
                parseNotice();
            } else if (tag.equals("conference")) {
                parseConferenceInvite();
            } else if (tag.equals("socketget")) {
                parseSocketData();
            } else if (tag.equals("refresh")) {
                parseRefresh();
            } else if (tag.equals("sync")) {
                parseSync();
            } else {
                skipElement();
            }
        } while (true);

        // Only the input stream is closed here; the other streams stay open until close is called.
        input.close();
    }

    /**
     * A read failure is logged and returned as -1, so the tokenizer treats it the same as the end
     * of the stream.
     */
    public final int readChar() {
        int currentByte;
        try {
            // Bytes are returned unchanged; readValue does the UTF-8 decoding.
            currentByte = input.read();
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
            return -1;
        }

        return currentByte;
    }

    // token types: 1 end of stream, 2 start tag, 3 end tag, 4 text
    public final int readToken()
            throws IOException {
        // Leading whitespace and control characters are skipped before the token starts.
        currentChar = readChar();
        while (currentChar == '\n') {
            currentChar = readChar();
        }
        if (currentChar <= ' ') {
            while ((currentChar = readChar()) <= ' ' && currentChar != -1) {
            }
        }

        // Token 1 means end of stream, and every parser loop stops on it.
        if (currentChar == -1) {
            return tokenType = 1;
        }
        // After a text token, readValue has already consumed the '<', so the next token starts at
        // the '/' of the end tag; that is why a bare '/' outside a tag also opens an end tag.
        if (currentChar == '<' || (currentChar == '/' && !inTag)) {
            inTag = true;
            tagName = null;
            text = null;
            attributes.clear();
            if (currentChar == '<') {
                currentChar = readChar();
            }
            // For an end tag, the name is read up to '>'.
            if (currentChar == '/') {
                tokenType = 3;
                currentChar = readChar();
                tagName = readName('>');
            } else if (currentChar == '?' || currentChar == '!') {
                do {
                    currentChar = readChar();
                } while (currentChar != '>' && currentChar != -1);
                readToken();
            } else {
                // The name stops at a space, '>', '/' or the end of the stream, and the stopping
                // character stays in currentChar.
                tokenType = 2;
                tagName = readName(' ');
                String key = null,
                        value = null;

                // Attributes must look like " key='value'": one space before each key, no spaces
                // around '=', and single quotes. For " type='result'>", this gives type=result and
                // leaves currentChar on '>'.
                for (; currentChar == ' ';) {
                    currentChar = readChar();
                    key = readName('=');
                    // The first read skips the '=', the second skips the opening quote and lands
                    // on the first character of the value.
                    currentChar = readChar();
                    currentChar = readChar();
                    value = readValue('\'');
                    // Steps past the closing quote onto a space, '>' or '/'.
                    currentChar = readChar();
                    attributes.put(key, value);
                }

                // A tag ending in '/' keeps inTag set, so the next call reports its '>' as the end
                // token.
                if (currentChar != '/') {
                    inTag = false;
                }
            }
        } else if (currentChar == '>' && inTag) {
            // Closes a self-closing tag, as in "<presence/>".
            tokenType = 3;
            inTag = false;
        } else {
            tagName = null;
            attributes.clear();
            tokenType = 4;
            // A text token runs to the next '<', which is consumed.
            text = readValue('<');
        }

        return tokenType;
    }

    /**
     * Returns null for an attribute the last start tag did not have.
     */
    public final String getAttribute(String s) {
        return (String) attributes.get(s);
    }

    /**
     * Reads up to the delimiter or the end of the stream, decoding entities, backslash escapes and
     * UTF-8. The delimiter stays in currentChar.
     */
    private String readValue(int delimiter)
            throws IOException {
        StringBuffer stringbuffer = new StringBuffer("");
        // the end of the stream ends the value too
        while (currentChar != delimiter && currentChar != -1) {
            // An entity is identified by its first letter, plus one more letter for 'a', and then
            // skipped through ';'. "&apos;" gives a quote, "&amp;" gives '&', and any other first
            // letter gives '?'.
            if (currentChar == '&') {
                currentChar = readChar();
                switch (currentChar) {
                    case 'a':
                        currentChar = readChar();
                        if (currentChar == 'm') {
                            stringbuffer.append('&');
                        } else {
                            stringbuffer.append('\'');
                        }
                        break;

                    case 'g':
                        stringbuffer.append('>');
                        break;

                    case 'l':
                        stringbuffer.append('<');
                        break;

                    case 'n':
                        stringbuffer.append(' ');
                        break;

                    case 'q':
                        stringbuffer.append('"');
                        break;

                    default:
                        stringbuffer.append('?');
                        break;
                }
                for (currentChar = readChar(); currentChar != ';' && currentChar != -1; currentChar = readChar());
            } else if (currentChar == '\\') {
                // A backslash makes the next character literal, except that "\<" ends the value.
                currentChar = readChar();
                if (currentChar == '<') {
                    break;
                }
                stringbuffer.append((char) currentChar);
            } else if (currentChar >= 0xc0) {
                // a UTF-8 sequence: its first byte tells how many bytes follow; a character past
                // 0xffff becomes a surrogate pair
                int more = currentChar >= 0xf0 ? 3 : currentChar >= 0xe0 ? 2 : 1;
                // The first byte keeps only its payload bits: 0x1f for 2-byte, 0x0f for 3-byte and
                // 0x07 for 4-byte sequences. For example, E2 82 AC gives 0x02, then 0x82, then
                // 0x20AC.
                int c = currentChar & (0x3f >> more);
                for (; more > 0; more--) {
                    c = (c << 6) | (readChar() & 0x3f);
                }
                if (c > 0xffff) {
                    // For U+1F600: 0xd7c0 + 0x7D = 0xD83D high, then 0xDC00 | 0x200 = 0xDE00 low.
                    stringbuffer.append((char) (0xd7c0 + (c >> 10)));
                    c = 0xdc00 | (c & 0x3ff);
                }
                stringbuffer.append((char) c);
            } else {
                // Plain bytes below 0xc0 become one char each.
                stringbuffer.append((char) currentChar);
            }
            currentChar = readChar();
        }
        return stringbuffer.toString();
    }

    /**
     * Always takes the current character, then reads until the delimiter, '>', '/' or the end of
     * the stream; the stopping character stays in currentChar.
     */
    private String readName(int delimiter)
            throws IOException {
        StringBuffer stringbuffer = new StringBuffer("");
        do {
            stringbuffer.append((char) currentChar);
        } while ((currentChar = readChar()) != delimiter && currentChar != '>' && currentChar != '/' && currentChar != -1);

        return stringbuffer.toString();
    }

    /**
     * Escapes the five XML special characters, so "a<b" becomes "a&lt;b".
     */
    private String escapeXml(String s)
            throws IOException {
        String tmpStr = "";
        // null is written as "null", as a concatenation writes it
        s = String.valueOf(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    tmpStr = tmpStr + "&lt;";
                    break;
                case '>':
                    tmpStr = tmpStr + "&gt;";
                    break;
                case '&':
                    tmpStr = tmpStr + "&amp;";
                    break;
                case '\'':
                    tmpStr = tmpStr + "&apos;";
                    break;
                case '"':
                    tmpStr = tmpStr + "&quot;";
                    break;
                default:
                    tmpStr = tmpStr + c;
                    break;
            }
        }

        return tmpStr;
    }

    /**
     * All send failures go to the connect error screen.
     */
    private void showError(String s) {
        ChatMidlet.canvas.showConnectError(s);
    }

    public final void requestUrl(String url) {
        try {
            // Same loggedin handling as sendMessage.
            ChatMidlet.loggedin = false;

            // The reply arrives as a socketget element that parseSocketData handles; the URL is
            // not escaped.
            String s = "<socketget url='" + url + "'/>";
            output.write(s.getBytes());
            output.flush();
            ChatMidlet.loggedin = true;

        } catch (Exception exception) {
            System.out.println(exception.getMessage());
        }
    }
}
