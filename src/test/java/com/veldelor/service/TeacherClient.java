package com.veldelor.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;



import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The teacher's side in tests (not part of the app): a second relay client that logs in on TCP 17777 and
 * UDP 18888 and sends the frames shared/API.md describes.
 */
public class TeacherClient implements AutoCloseable {
	public final long id;
	private final Socket tcp;
	public final DatagramSocket udp;
	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

	public TeacherClient(long id) throws Exception {
		this.id = id;
		tcp = new Socket("127.0.0.1", 17777);
		udp = new DatagramSocket();
		udp.setSoTimeout(10000);
		send(frame(1, 0));
		udp.send(new DatagramPacket(frame(0x52, 0), 1024, new InetSocketAddress("127.0.0.1", 18888)));
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					byte[] f = tcp.getInputStream().readNBytes(1024);
					if (f.length < 1024)
						return;
					frames.add(f);
				}
			} catch (Exception e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public byte[] frame(int cmd, long to) {
		byte[] f = new byte[1024];
		f[0] = f[1] = (byte) 0xFF;
		f[2] = (byte) cmd;
		put(f, 4, id, 8);
		put(f, 12, to, 8);
		return f;
	}

	static void put(byte[] f, int at, long v, int n) {
		for (int i = 0; i < n; i++)
			f[at + i] = (byte) (v >> 8 * i);
	}

	public static long get(byte[] f, int at) {
		long v = 0;
		for (int i = 7; i >= 0; i--)
			v = v << 8 | f[at + i] & 0xff;
		return v;
	}

	public void send(byte[] f) throws Exception {
		tcp.getOutputStream().write(f);
	}

	/** A stroke frame (command 5) laid out as ConnectService's receive loop reads it; color is r,g,b each +100. */
	public void stroke(long to, int type, int page, int sx, int sy, int ex, int ey, int color, int width, String text)
			throws Exception {
		byte[] f = frame(5, to), t = text.getBytes(StandardCharsets.UTF_8);
		put(f, 28, type, 2);
		put(f, 30, sx, 8);
		put(f, 38, sy, 8);
		put(f, 46, ex, 8);
		put(f, 54, ey, 8);
		put(f, 62, color, 8);
		put(f, 78, width, 8);
		f[86] = (byte) page;
		put(f, 87, t.length, 8);
		f[95] = 30; // font size
		System.arraycopy(t, 0, f, 100, t.length);
		send(f);
	}

	/** Waits (running the app's main looper) for the next frame of that command from the relay. */
	public byte[] await(int cmd) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			byte[] f = frames.poll(20, TimeUnit.MILLISECONDS);
			if (f != null && f[2] == cmd)
				return f;
		}
		fail("no frame " + cmd);
		return null;
	}

	/** Asserts that no frame of that command comes within ms. */
	public void none(int cmd, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			byte[] f = frames.poll(20, TimeUnit.MILLISECONDS);
			assertNull("unexpected frame " + cmd, f != null && f[2] == cmd ? f : null);
		}
	}

	/** The next speech datagram's 20 Speex bytes. */
	public byte[] speech() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		do
			udp.receive(p);
		while (p.getData()[2] != 22);
		return Arrays.copyOfRange(p.getData(), 28, 48);
	}

	public void speak(long to, byte[] speex) throws Exception {
		byte[] d = Arrays.copyOf(frame(22, to), 50);
		put(d, 20, speex.length, 8);
		System.arraycopy(speex, 0, d, 28, speex.length);
		udp.send(new DatagramPacket(d, d.length, new InetSocketAddress("127.0.0.1", 18888)));
	}

	@Override
	public void close() throws Exception {
		tcp.close();
		udp.close();
	}
}
