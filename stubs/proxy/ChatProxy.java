/*
 * The chat proxy stand-in: a plain replacement for the chat proxy and its MSN/AIM/Yahoo gateways,
 * which can't be had. It answers what the phone needs to log in, register gateways, refresh and
 * fetch links, and sends every line typed on its standard input to the phone as it is, so a tester
 * plays the gateways and contacts. No routing between phones, no gateways.
 *
 * Start: java -cp target/classes proxy.ChatProxy
 */
package proxy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class ChatProxy {
	private static final Map<String, String> users = new HashMap<String, String>();
	private static final Random random = new Random();
	private static volatile OutputStream phone;

	public static void main(String[] args) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		final ServerSocket reading = new ServerSocket(8089, 5, local);
		final ServerSocket writing = new ServerSocket(8087, 5, local);
		System.out.println("chat proxy stand-in on 127.0.0.1:8089 and 127.0.0.1:8087");
		Thread console = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					for (String line; (line = in.readLine()) != null;) {
						// a phone that went away loses the line; the console goes on for the next one
						try {
							send(line.getBytes("UTF-8"));
						} catch (IOException e) {
							System.out.println("console: " + e);
						}
					}
				} catch (IOException e) {
					System.out.println("console: " + e);
				}
			}
		};
		console.setDaemon(true);
		console.start();
		while (true) {
			// the phone opens 8089 first, then 8087; a new pair replaces the old one
			final Socket up = reading.accept();
			Socket down = writing.accept();
			phone = down.getOutputStream();
			System.out.println("phone connected");
			new Thread() {
				public void run() {
					try {
						serve(up.getInputStream());
					} catch (IOException e) {
						System.out.println("phone: " + e);
					}
				}
			}.start();
		}
	}

	private static synchronized void send(byte[] data) throws IOException {
		OutputStream out = phone;
		if (out == null) {
			System.out.println("no phone connected");
			return;
		}
		out.write(data);
		out.flush();
	}

	private static void send(String text) throws IOException {
		send(text.getBytes("UTF-8"));
	}

	/** Reads the phone's elements one by one, prints each and answers those it answers by itself. */
	private static void serve(InputStream in) throws IOException {
		for (int c; (c = in.read()) != -1;) {
			if (c != '<') {
				continue;
			}
			String tag = readTag(in);
			String name = tag.substring(1).split("[ />]", 2)[0];
			if (name.equals("mobile_image")) {
				String end = "]]></mobile_image>";
				byte[] data = readUntil(in, end);
				int start = 9; // after <![CDATA[
				int length = data.length - start - end.length();
				String file = "image-" + System.currentTimeMillis() + ".bin";
				FileOutputStream out = new FileOutputStream(file);
				out.write(data, start, length);
				out.close();
				System.out.println("mobile_image to " + attribute(tag, "to") + ": " + length + " bytes saved to " + file);
				continue;
			}
			StringBuilder element = new StringBuilder(tag);
			for (int depth = tag.endsWith("/>") ? 0 : 1; depth > 0;) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				for (int next; (next = in.read()) != '<'; text.write(next)) {
					if (next == -1) {
						return;
					}
				}
				element.append(new String(text.toByteArray(), "UTF-8"));
				String inner = readTag(in);
				element.append(inner);
				depth += inner.startsWith("</") ? -1 : inner.endsWith("/>") ? 0 : 1;
			}
			System.out.println(element);
			answer(name, tag);
		}
		System.out.println("phone disconnected");
	}

	private static void answer(String name, String tag) throws IOException {
		if (name.equals("sync")) {
			send("<sync num='" + attribute(tag, "num") + "'/>");
		} else if (name.equals("generate_user")) {
			String user = "user" + (10000 + random.nextInt(90000));
			String pass = Long.toString(random.nextLong() & 0xffffffffL, 36);
			users.put(user, pass);
			send("<bajtaup uname='" + user + "' pass='" + pass + "'/><iq type='result' id='auth'/>");
		} else if (name.equals("login")) {
			String user = attribute(tag, "uname"), pass = attribute(tag, "pass");
			if (!users.containsKey(user)) {
				users.put(user, pass);
			}
			send(pass.equals(users.get(user)) ? "<iq type='result' id='auth'/>"
					: "<iq type='error' id='auth'><error>Wrong password for " + user + "</error></iq>");
		} else if (name.equals("register")) {
			String transport = attribute(tag, "transport");
			boolean filled = attribute(tag, "uname").length() > 0 && attribute(tag, "pass").length() > 0;
			send(filled ? "<bajtai type='reg" + transport + "'/>" : "<bajtae type='" + transport + "'/>");
		} else if (name.equals("refresh")) {
			send("<refresh/>");
		} else if (name.equals("socketget")) {
			byte[] data;
			try {
				InputStream page = new URL(attribute(tag, "url").replace("&amp;", "&")).openStream();
				data = readUntil(page, null);
				page.close();
			} catch (IOException e) {
				System.out.println("socketget: " + e);
				data = new byte[0];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(("<socketget length='" + data.length + "'/>").getBytes("UTF-8"));
			out.write(data);
			send(out.toByteArray());
		}
	}

	/** The rest of a tag after its '<', with the '<'. */
	private static String readTag(InputStream in) throws IOException {
		return "<" + new String(readUntil(in, ">"), "UTF-8");
	}

	/** Reads up to and with end, or to the end of the stream when end is null. */
	private static byte[] readUntil(InputStream in, String end) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] tail = end == null ? new byte[0] : end.getBytes("UTF-8");
		byte[] recent = new byte[tail.length];
		for (int c, n = 0; (c = in.read()) != -1; n++) {
			out.write(c);
			// the last tail.length bytes, kept round robin
			boolean match = tail.length > 0 && n + 1 >= tail.length;
			if (tail.length > 0) {
				recent[n % tail.length] = (byte) c;
			}
			for (int i = 0; match && i < tail.length; i++) {
				match = recent[(n + 1 + i) % tail.length] == tail[i];
			}
			if (match) {
				break;
			}
		}
		return out.toByteArray();
	}

	/** The value of a single-quoted attribute of a tag, or "". */
	private static String attribute(String tag, String key) {
		int begin = tag.indexOf(" " + key + "='");
		if (begin == -1) {
			return "";
		}
		begin += key.length() + 3;
		return tag.substring(begin, tag.indexOf('\'', begin));
	}
}
