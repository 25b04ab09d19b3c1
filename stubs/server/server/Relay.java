// Stand-in for the app's socket relay: TCP 17777 routes 1024-byte frames between logged-in ids
// (answer requests, strokes, live classes), UDP 18888 forwards speech datagrams.
// Frames: [2] command, [4..11] sender id, [12..19] target id, both little-endian int64.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;

final class Relay {
	final Api api;
	final DatagramSocket udp;
	final Map<Long, Conn> ids = new HashMap<>();
	final Map<Long, Set<Long>> classes = new ConcurrentHashMap<>();
	final Map<Long, Long> pairs = new HashMap<>();
	final Map<Long, SocketAddress> udpIds = new ConcurrentHashMap<>();

	Relay(Api api, DatagramSocket udp) {
		this.api = api;
		this.udp = udp;
	}

	final class Conn {
		final Socket s;
		long id = -1;

		Conn(Socket s) {
			this.s = s;
		}

		synchronized void send(byte[] f) {
			try {
				s.getOutputStream().write(f);
			} catch (IOException e) {
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	static long le(byte[] f, int o) {
		long v = 0;
		for (int i = 7; i >= 0; i--)
			v = v << 8 | f[o + i] & 0xff;
		return v;
	}

	static void put(byte[] f, int o, long v) {
		for (int i = 0; i < 8; i++)
			f[o + i] = (byte) (v >> 8 * i);
	}

	static byte[] frame(int cmd, long from, long to) {
		byte[] f = new byte[1024];
		f[0] = f[1] = (byte) 0xFF;
		f[2] = (byte) cmd;
		put(f, 4, from);
		put(f, 12, to);
		return f;
	}

	synchronized void reset() {
		for (Long id : new ArrayList<>(ids.keySet()))
			disconnect(id);
		classes.clear();
		pairs.clear();
	}

	int viewers(String gid) {
		Set<Long> m = classes.get((long) Api.n(gid));
		return m == null ? 0 : m.size();
	}

	void tcp(Socket s) {
		Conn c = new Conn(s);
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] f = new byte[1024];
				in.readFully(f);
				route(c, f);
			}
		} catch (IOException e) {
			drop(c);
		}
	}

	synchronized void drop(Conn c) {
		if (c.id < 0 || ids.get(c.id) != c)
			return;
		ids.remove(c.id);
		end(c.id, true);
		classes.values().forEach(m -> m.remove(c.id));
	}

	// resets the user's connection (no goodbye), as a lost network does
	synchronized boolean disconnect(long id) {
		Conn k = ids.get(id);
		try {
			if (k != null) {
				k.s.setSoLinger(true, 0);
				k.s.close();
				drop(k);
			}
		} catch (IOException ignored) {
		}
		return k != null;
	}

	void send(long id, byte[] f) {
		Conn k = ids.get(id);
		if (k != null)
			k.send(f);
	}

	// ends an answer session of id; the peer gets 49 when id went away
	void end(long id, boolean gone) {
		Long peer = pairs.remove(id);
		if (peer == null)
			return;
		pairs.remove(peer);
		api.answerEnd(id, peer);
		if (gone)
			send(peer, frame(49, peer, id));
	}

	// the class's members and its teacher and assistant
	Set<Long> members(long gid) {
		Set<Long> to = new TreeSet<>(classes.getOrDefault(gid, Set.of()));
		JsonObject g = api.group(gid);
		if (g != null) {
			to.add((long) Api.n(Api.s(g, "createrId")));
			to.add((long) Api.n(Api.s(g, "assistant")));
		}
		return to;
	}

	void toClass(long gid, byte[] f, long except) {
		for (long m : members(gid))
			if (m != except)
				send(m, f);
	}

	long classOf(long id) {
		for (Map.Entry<Long, Set<Long>> e : classes.entrySet())
			if (e.getValue().contains(id))
				return e.getKey();
		return 0;
	}

	synchronized void route(Conn c, byte[] f) {
		int cmd = f[2] & 0xff;
		long from = le(f, 4), to = le(f, 12);
		if (cmd == 1) {
			Conn old = ids.get(from);
			if (old != null && old != c) {
				old.send(frame(4, from, 0));
				old.id = -1;
			}
			ids.put(from, c);
			c.id = from;
			c.send(frame(3, from, 0));
			return;
		}
		if (c.id < 0 && !ids.containsKey(from)) {
			ids.put(from, c);
			c.id = from;
		}
		if (c.id >= 0)
			from = c.id;
		long peer = to == from ? le(f, 4) : to;
		switch (cmd) {
		case 0:
			break;
		case 30:
			if (!ids.containsKey(peer) || pairs.containsKey(peer))
				c.send(frame(32, from, peer));
			else
				send(peer, f);
			break;
		case 31:
			if (!pairs.containsKey(from)) {
				pairs.put(from, peer);
				pairs.put(peer, from);
				boolean teacher = api.isTeacher(from);
				api.answerStart(teacher ? peer : from, teacher ? from : peer);
			}
			send(peer, frame(31, peer, from));
			break;
		case 32:
		case 49:
			if (Long.valueOf(peer).equals(pairs.get(from)))
				end(from, false);
			send(peer, f);
			break;
		case 0x41:
			for (Set<Long> m : classes.values())
				m.remove(from);
			classes.computeIfAbsent(to, k -> ConcurrentHashMap.newKeySet()).add(from);
			c.send(frame(0x50, from, to));
			JsonObject g = api.group(to);
			if (g != null) {
				byte[] st = frame(0x55, from, to);
				st[20] = (byte) Api.n(Api.s(g, "lessonstate"));
				c.send(st);
			}
			toClass(to, f, from);
			break;
		case 0x42:
			long gid = classes.containsKey(to) ? to : classOf(from);
			classes.getOrDefault(gid, ConcurrentHashMap.newKeySet()).remove(from);
			JsonObject cl = api.group(gid);
			if (cl != null && Api.eq(cl, "createrId", String.valueOf(from))) {
				put(f, 12, from);
				toClass(gid, f, from);
			} else if (cl != null) {
				send(Api.n(Api.s(cl, "createrId")), f);
				send(Api.n(Api.s(cl, "assistant")), f);
			}
			break;
		case 0x55:
			api.setLessonState(to, f[20]);
			toClass(to, f, from);
			break;
		case 0x60:
			toClass(classes.containsKey(to) ? to : classOf(from), f, -1);
			break;
		default:
			if (ids.containsKey(peer))
				send(peer, f);
			else
				toClass(to, f, from);
		}
	}

	void udpLoop() {
		byte[] b = new byte[2048];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(b, b.length);
				udp.receive(p);
				byte[] f = Arrays.copyOf(b, p.getLength());
				if (f.length < 20 || f[0] != (byte) 0xFF)
					continue;
				int cmd = f[2] & 0xff;
				long from = le(f, 4), to = le(f, 12);
				if (from != 0)
					udpIds.put(from, p.getSocketAddress());
				if (cmd == 0x52)
					continue;
				for (long m : cmd == 0x51 ? members(to) : Set.of(to)) {
					SocketAddress a = udpIds.get(m);
					if (m != from && a != null)
						udp.send(new DatagramPacket(f, f.length, a));
				}
			} catch (IOException e) {
				// a bad datagram: go on with the next one
			}
		}
	}
}
