package com.veldelor.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * One UDP socket to host:port. UDPReceive blocks until a packet comes and gives null once
 * UDPClientStop has closed the socket.
 */
public class UDPSendHelper {

	private DatagramSocket socket;
	private final InetSocketAddress address;

	public UDPSendHelper(String host, int port) {
		address = new InetSocketAddress(host, port);
		try {
			socket = new DatagramSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void UDPSend(byte[] data) {
		try {
			socket.send(new DatagramPacket(data, data.length, address));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] UDPReceive() {
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			socket.receive(packet);
		} catch (Exception e) {
			return null;
		}
		return Arrays.copyOf(buf, packet.getLength());
	}

	public void UDPClientStop() {
		if (socket != null) {
			socket.close();
		}
	}
}
