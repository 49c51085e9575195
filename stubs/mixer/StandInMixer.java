/*
 * Stand-in for the digital mixer (the console device) that the app talks to over OSC/UDP on port
 * 10024. The real console is hardware and is not part of this project; this plain program only lets
 * the app's network code run against something. It answers /info, keeps the app's batch/format/meter
 * subscriptions with a lease, pushes their values ("/" + subscription name, one argument per
 * parameter; meters as one blob of big-endian int16 in 1/256 dB), stores the values the app sets and
 * answers bare address queries. Every message received is printed on one line and kept in a log
 * (received()), the way a person reads the mixer's own log.
 *
 * Start: java stubs/mixer/StandInMixer.java [port [address]]   (default 127.0.0.1:10024)
 * In-process (tests): StandInMixer.start(address, port) ... close().
 */
package mixer;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInMixer {

	/** Answered in /info: a model code and a firmware version that models.ConsoleModel accepts
	 * (the required one, getLatestVersion, which isSupportedVersion accepts). */
	static final String NAME = "Stand-in", MODEL = "XR18", VERSION = "1.16";
	public static final long LEASE_MS = 10000;

	/** One subscription of one app socket. */
	static class Sub {
		SocketAddress to;
		String name;
		List<String> params = new ArrayList<>();
		boolean meters;
		int priority;
		long leaseUntil, lastPush;

		long interval() {
			return meters ? 50 : priority <= 100 ? 200 : 1000;
		}
	}

	final DatagramSocket socket;
	final Map<String, Object> store = new ConcurrentHashMap<>();
	final Map<String, Sub> subs = new LinkedHashMap<>();
	/** Each message received: address, then its arguments, space separated (blobs as "blob[n]"). */
	final List<String> log = new CopyOnWriteArrayList<>();

	StandInMixer(String host, int port) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(host, port));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10024;
		String host = args.length > 1 ? args[1] : "127.0.0.1";
		StandInMixer mixer = new StandInMixer(host, port);
		System.out.println("stand-in mixer listening on " + host + ":" + port);
		Thread pusher = new Thread(mixer::pushLoop, "pusher");
		pusher.setDaemon(true);
		pusher.start();
		mixer.receiveLoop();
	}

	/** Starts a stand-in on its own threads; close() stops it (as when the mixer is switched off). */
	public static StandInMixer start(String host, int port) throws Exception {
		StandInMixer mixer = new StandInMixer(host, port);
		Thread receiver = new Thread(() -> {
			try {
				mixer.receiveLoop();
			} catch (Exception e) {
				// the socket was closed
			}
		}, "stand-in receiver");
		receiver.setDaemon(true);
		receiver.start();
		Thread pusher = new Thread(mixer::pushLoop, "stand-in pusher");
		pusher.setDaemon(true);
		pusher.start();
		return mixer;
	}

	public void close() {
		socket.close();
	}

	/** The value stored for an address (seeded the first time). */
	public Object valueOf(String address) {
		return value(address);
	}

	/** The messages received so far, oldest first. */
	public List<String> received() {
		return new ArrayList<>(log);
	}

	/** The names of the subscriptions held now (all app sockets). */
	public List<String> subscriptions() {
		synchronized (subs) {
			List<String> names = new ArrayList<>();
			for (Sub s : subs.values()) names.add(s.name);
			return names;
		}
	}

	/** Stores a value, as a change made on the mixer itself; later pushes carry it. */
	public void set(String address, Object v) {
		store.put(address, v);
	}

	// ---- channel index prefixes, as app.mixer.ChannelPaths.ChannelType builds them ----

	static String prefix(int idx) {
		if (idx >= 0 && idx <= 15) return String.format("/ch/%02d", idx + 1);
		if (idx == 16) return "/rtn/aux";
		if (idx >= 17 && idx <= 20) return "/rtn/" + (idx - 16);
		if (idx >= 21 && idx <= 26) return "/bus/" + (idx - 20);
		if (idx >= 27 && idx <= 30) return "/fxsend/" + (idx - 26);
		if (idx == 31) return "/lr";
		if (idx == 32) return "/monitor";
		throw new IllegalArgumentException("channel index " + idx + " is invalid");
	}

	/** The channel index whose prefix heads the address, or -1. */
	static int indexOf(String address) {
		for (int i = 0; i <= 32; i++)
			if (address.startsWith(prefix(i) + "/")) return i;
		return -1;
	}

	static String channelName(int idx) {
		if (idx < 0) return "";
		if (idx <= 15) return String.format("Ch %02d", idx + 1);
		if (idx == 16) return "Aux";
		if (idx <= 20) return "FX " + (idx - 16);
		if (idx <= 26) return "Bus " + (idx - 20);
		if (idx <= 30) return "FX Send " + (idx - 26);
		return idx == 31 ? "Main LR" : "Monitor";
	}

	/** Plain seed value, typed by address: s for names, f (0..1) for mix levels/pans/faders, else i. */
	static Object seed(String address) {
		int idx = indexOf(address);
		if (address.endsWith("/config/name")) return channelName(idx);
		if (address.endsWith("/mix/fader") || (address.contains("/mix/") && address.endsWith("/level"))) return 0.75f;
		if (address.contains("/mix/") && address.endsWith("/pan")) return 0.5f;
		if (address.endsWith("/config/color")) return 1 + Math.max(idx, 0) % 15;
		if (address.endsWith("/mix/on")) return 1;
		return 0; // links, mute groups, DCAs, prefs, group masks: off
	}

	Object value(String address) {
		return store.computeIfAbsent(address, StandInMixer::seed);
	}

	// ---- parameter lists, as the app's subscriptions expand them ----

	/** BatchSubscription.buildAddress: the index prefix in front of the address. */
	static String batchAddress(String address, int idx) {
		return idx < 0 ? address : prefix(idx) + address;
	}

	/** FormatSubscription.buildAddress: "*" segments become the zero-padded index. */
	static String formatAddress(String address, int idx) {
		if (idx < 0) return address;
		StringBuilder result = new StringBuilder();
		for (String part : address.split("/")) {
			if (part.isEmpty()) continue;
			if (part.contains("*")) {
				String subst = Integer.toString(idx);
				if (subst.length() <= part.length()) {
					while (subst.length() < part.length()) subst = "0" + subst;
					part = subst;
				}
			}
			result.append('/').append(part);
		}
		return result.toString();
	}

	/** OscPathRegistry.buildStereoMeters: indices 0..32, /l and /r for the auxiliary ones. */
	static List<String> stereoMeters() {
		List<String> list = new ArrayList<>();
		for (int i = 0; i <= 32; i++) {
			boolean aux = (i >= 16 && i <= 20) || i >= 31;
			if (aux) {
				list.add(prefix(i) + "/meter/pre/l");
				list.add(prefix(i) + "/meter/pre/r");
			} else {
				list.add(prefix(i) + "/meter/pre");
			}
		}
		return list;
	}

	// ---- receiving ----

	void receiveLoop() throws Exception {
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.receive(p);
			try {
				handle(p.getSocketAddress(), buf, p.getLength());
			} catch (RuntimeException e) {
				System.out.println("  ! " + e);
			}
		}
	}

	void handle(SocketAddress from, byte[] data, int len) throws Exception {
		ByteBuffer in = ByteBuffer.wrap(data, 0, len);
		String address = readString(in);
		// In OSC 1.0 a receiver unpacks a bundle and dispatches each message in it; this stub
		// drops the whole bundle, so nothing sent inside one is logged, stored or answered.
		if (address.equals("#bundle")) {
			System.out.println(from + " #bundle (ignored)");
			return;
		}
		List<Object> args = new ArrayList<>();
		String tags = in.hasRemaining() ? readString(in) : ",";
		for (char t : tags.substring(1).toCharArray()) {
			switch (t) {
			case 'i': args.add(in.getInt()); break;
			case 'f': args.add(in.getFloat()); break;
			case 's': args.add(readString(in)); break;
			case 'b': byte[] b = new byte[in.getInt()]; in.get(b); in.position((in.position() + 3) & ~3); args.add(b); break;
			default: throw new IllegalArgumentException("unsupported type tag " + t);
			}
		}
		StringBuilder line = new StringBuilder(address);
		for (Object a : args) line.append(' ').append(a instanceof byte[] ? "blob[" + ((byte[]) a).length + "]" : a);
		log.add(line.toString());
		System.out.println(from + " " + address + " " + tags + line.substring(address.length()));

		switch (address) {
		case "/info":
			send(from, "/info", List.of(NAME, socket.getLocalAddress().getHostAddress(), MODEL, VERSION));
			break;
		case "/batchsubscribe":
		case "/formatsubscribe":
			subscribe(from, address.equals("/formatsubscribe"), args);
			break;
		case "/renew":
			synchronized (subs) {
				Sub s = subs.get(from + " " + args.get(0));
				if (s != null) s.leaseUntil = System.currentTimeMillis() + LEASE_MS;
				else System.out.println("  ! no subscription " + args.get(0));
			}
			break;
		case "/unsubscribe":
			synchronized (subs) {
				if (args.isEmpty()) subs.values().removeIf(s -> s.to.equals(from));
				else subs.remove(from + " " + args.get(0));
			}
			break;
		case "/subscribe":
		case "/meters":
			break;
		default:
			if (args.isEmpty()) send(from, address, List.of(value(address)));
			else store.put(address, args.get(0));
		}
	}

	/** args: name, addresses..., start, end, priority */
	void subscribe(SocketAddress from, boolean format, List<Object> args) throws Exception {
		int n = args.size();
		Sub s = new Sub();
		s.to = from;
		s.name = (String) args.get(0);
		int start = (Integer) args.get(n - 3), end = (Integer) args.get(n - 2);
		s.priority = (Integer) args.get(n - 1);
		List<String> addresses = new ArrayList<>();
		for (Object a : args.subList(1, n - 3)) addresses.add((String) a);
		if (!format && addresses.get(0).startsWith("/meters/")) {
			if (!addresses.get(0).equals("/meters/1")) {
				System.out.println("  ! meters " + addresses.get(0) + " not served");
				return;
			}
			s.meters = true;
			s.params = stereoMeters();
		} else {
			LinkedHashSet<String> params = new LinkedHashSet<>(); // a repeat keeps its first place
			for (int idx = start; idx <= end; idx++)
				for (String a : addresses)
					params.add(format ? formatAddress(a, idx) : batchAddress(a, idx));
			s.params = new ArrayList<>(params);
		}
		s.leaseUntil = System.currentTimeMillis() + LEASE_MS;
		synchronized (subs) {
			subs.put(from + " " + s.name, s);
		}
		push(s);
	}

	// ---- pushing ----

	void pushLoop() {
		while (!socket.isClosed()) {
			long now = System.currentTimeMillis();
			List<Sub> due = new ArrayList<>();
			synchronized (subs) {
				for (Iterator<Sub> it = subs.values().iterator(); it.hasNext();) {
					Sub s = it.next();
					if (now > s.leaseUntil) {
						System.out.println("  lease of " + s.name + " ran out");
						it.remove();
					} else if (now - s.lastPush >= s.interval()) {
						due.add(s);
					}
				}
			}
			for (Sub s : due) {
				try {
					push(s);
				} catch (Exception e) {
					System.out.println("  ! push " + s.name + ": " + e);
				}
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void push(Sub s) throws Exception {
		s.lastPush = System.currentTimeMillis();
		List<Object> values = new ArrayList<>();
		if (s.meters) {
			ByteBuffer blob = ByteBuffer.allocate(2 * s.params.size());
			double t = s.lastPush / 1000.0;
			for (int k = 0; k < s.params.size(); k++) {
				String m = s.params.get(k);
				Object on = value(m.substring(0, m.indexOf("/meter/")) + "/mix/on");
				// a switched-off channel is silent; the others swing between -45 and -10 dB
				double db = -45 + 35 * (0.5 + 0.5 * Math.sin(t * 2.5 + k * 0.9));
				blob.putShort(Integer.valueOf(0).equals(on) ? Short.MIN_VALUE : (short) (db * 256));
			}
			values.add(blob.array());
		} else {
			for (String p : s.params) values.add(value(p));
		}
		send(s.to, "/" + s.name, values);
	}

	// ---- OSC 1.0 codec (i, f, s, b) ----

	static String readString(ByteBuffer in) {
		int start = in.position(), end = start;
		while (in.get(end) != 0) end++;
		String s = new String(in.array(), start, end - start, StandardCharsets.UTF_8);
		in.position((end + 4) & ~3);
		return s;
	}

	static void writeString(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
		for (int i = b.length; i < ((b.length + 4) & ~3); i++) out.write(0);
	}

	static byte[] encode(String address, List<Object> args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeString(out, address);
		StringBuilder tags = new StringBuilder(",");
		ByteBuffer body = ByteBuffer.allocate(65536);
		for (Object a : args) {
			if (a instanceof Integer) {
				tags.append('i');
				body.putInt((Integer) a);
			} else if (a instanceof Float) {
				tags.append('f');
				body.putFloat((Float) a);
			} else if (a instanceof String) {
				tags.append('s');
				ByteArrayOutputStream s = new ByteArrayOutputStream();
				writeString(s, (String) a);
				body.put(s.toByteArray());
			} else {
				byte[] b = (byte[]) a;
				tags.append('b');
				body.putInt(b.length).put(b);
				while (body.position() % 4 != 0) body.put((byte) 0);
			}
		}
		writeString(out, tags.toString());
		out.write(body.array(), 0, body.position());
		return out.toByteArray();
	}

	void send(SocketAddress to, String address, List<Object> args) throws Exception {
		byte[] b = encode(address, args);
		socket.send(new DatagramPacket(b, b.length, to));
	}
}
