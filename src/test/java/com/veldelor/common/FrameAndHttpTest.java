package com.veldelor.common;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class FrameAndHttpTest {

	// ConnectService's receive loop: 8 bytes copied from 4 and 12, read by bytesToInt(b, 0).
	private static int read(byte[] frame, int from) {
		byte[] b = new byte[8];
		System.arraycopy(frame, from, b, 0, 8);
		return DataTypeChangeHelper.bytesToInt(b, 0);
	}

	@Test
	public void frameCarriesIdsWhereTheReceiveLoopReadsThem() {
		byte[] frame = CommandHeader.GetMessageString((byte) 30, "305419896", 2018915346L, null);
		assertEquals(1024, frame.length);
		assertEquals(30, frame[2]);
		assertEquals(305419896, read(frame, 4));
		assertEquals(2018915346, read(frame, 12));
	}

	@Test
	public void unreachableServerGivesEmptyObject() throws Exception {
		ServerSocket s = new ServerSocket(0);
		String url = "http://127.0.0.1:" + s.getLocalPort() + "/tutor/user/login";
		s.close();
		assertEquals("{}", CommanHttpPostOrGet.doGet(url));
		assertEquals("{}", CommanHttpPostOrGet.doPost(url, new ArrayList<NameValuePair>()));
	}

	@Test
	public void postSendsFormUtf8AndReadsUtf8Reply() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] reply = ("{\"got\":\"" + URLDecoder.decode(body.split("=")[1], "UTF-8") + "\"}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("content", "老师好 a&b"));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
			assertEquals("{\"got\":\"老师好 a&b\"}", CommanHttpPostOrGet.doPost(url, params));
		} finally {
			server.stop(0);
		}
	}
}
