/*
 * Keeps one TCP socket, opened in the constructor, and writes messages framed by
 * CommandHeader.GetMessageString: a login (command 1), a heartbeat (command 0), any command with
 * text, raw bytes, and an image sent as a run of 0x11 packets followed by an end-marker packet.
 * Each read returns a fresh 1024-byte block. The socket and the last input stream taken from it
 * are shared fields, and closeConnected closes both. Every method other than getSocket checks the
 * socket for null before using it.
 */
package com.veldelor.service;

import android.util.Log;

import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SendAndReceiveChat {

	private SendAndReceiveChat sendChat;

	private Socket socket;
	/**
	 * Set by each receive call to the socket's input stream and closed by closeConnected.
	 */
	private InputStream in = null;
	private String myId;

	public SendAndReceiveChat(String host, int port, String id) throws Exception {
		myId = id;
		Log.i("SendChat",
				"-------------------------------建立连接--------------------------------------------");
		// The Socket constructor connects at once, so a failed connection throws out of this
		// constructor and no instance exists without a socket.
		socket = new Socket(host, port);
	}

	// 发送登录请求
	public boolean login() {
		boolean flag = false;
		if (socket != null) {
			byte[] bytes = CommandHeader.GetMessageString((byte) 1,
					myId, 0, "");
			try {
				DataOutputStream dout = new DataOutputStream(
						socket.getOutputStream());
				dout.write(bytes);
				// True only means the framed request was written; no reply is read here.
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 接受服务器返回的数据
	 */
	public byte[] receiveMsg() {
		byte[] inMsg = null;
		if (socket == null) {
			return inMsg;
		}
		// Always a 1024-byte buffer, read until the whole frame is in. If the stream ends first, the
		// unfilled tail stays zero; ended before a frame, the buffer is all zero (the end mark).
		inMsg = new byte[1024];
		try {
			in = socket.getInputStream();
			int pos = 0, got;
			while (pos < inMsg.length && (got = in.read(inMsg, pos, inMsg.length - pos)) >= 0)
				pos += got;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inMsg;
	}
	
	/**
	 * Uses the same read loop as receiveMsg: it stops after 1024 bytes or at end of stream, and an
	 * IOException leaves what was read so far with zeros after it.
	 */
	public byte[] receiveFileMsg()
	{
		byte[] bimgData = null;
		bimgData = new byte[1024];
		int  bimgsum = 0;
		if (socket == null) {
			return null;
		}
		try {
			in = socket.getInputStream();
			int needsSum = 1024;
			int pos = 0;//当前开始读取的位置
			while(true)
			{
				bimgsum = in.read(bimgData, pos,needsSum- pos);
				if( bimgsum < 0 )
				{
					break;
				}
				pos+=bimgsum;
				if( pos >= needsSum )
				{
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bimgData;
	}
	
	/**
	 * Header bytes 21 to 28 carry the eight bytes of the suffix length in reverse index order, and
	 * the suffix starts at 29, so image data begins at bmTail.length + 29 and must end before
	 * 1022. For ".jpg" that gives iSend = 33 and bSize = 989, so each packet holds up to 989 image
	 * bytes at offsets 33 to 1021. Once past the null checks, the caller's stream is closed in the
	 * finally block.
	 */
	public boolean sendImgMsg( InputStream in, String picPath ,String id, int tId, int iCount ){
		boolean bRet = false;
		
		if (socket == null) {
			return bRet;
		}
		if( in == null )
		{
			return bRet;
		}
		File img = new File(picPath);
		if( img.length()/100000 == 0 ){
			
		}
		// picPath must contain a dot; mTail keeps the dot, as in ".jpg".
		int is = picPath.lastIndexOf(".");
	    String mTail = picPath.substring(is, picPath.length());
		byte[] bytes = CommandHeader.GetMessageString((byte) 0x11, 
				id, tId, "" );
		byte[] bStr = new byte[1024];
		byte[] bmTail = null;
		try {
			bmTail = mTail.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			
			e1.printStackTrace();
		}
		byte[] bmLen = DataTypeChangeHelper.longToByteArray(bmTail.length);
		// 0 marks a data packet; the end marker sets this byte to 1.
		bytes[20] = 0;
		bytes[21] = bmLen[7];
		bytes[22] = bmLen[6];
		bytes[23] = bmLen[5];
		bytes[24] = bmLen[4];
		bytes[25] = bmLen[3];
		bytes[26] = bmLen[2];
		bytes[27] = bmLen[1];
		bytes[28] = bmLen[0];
		System.arraycopy(bmTail, 0, bytes, 29, bmTail.length);
		// bStr keeps the header and suffix with no image data, and becomes the end-marker packet
		// after the loop.
		System.arraycopy(bytes, 0, bStr, 0, bytes.length);
		int iSend = bmTail.length+29;
		int bSize = 1022 - iSend;
		try {
			OutputStream	SendOut = socket.getOutputStream();
			int  bimgsum = 0;
			byte[] bimg = new byte[bSize];
			// Each chunk is placed after the suffix and the whole header buffer is written, with a
			// 5 ms pause before each write. A short last chunk is followed by zeros, not by the
			// previous chunk's bytes.
			while ( (bimgsum = in.read(bimg)) != -1) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.arraycopy(bimg, 0, bytes, bmTail.length+29, bimgsum);
				Arrays.fill(bytes, bmTail.length+29+bimgsum, 1022, (byte) 0);
				SendOut.write(bytes);
			}
			bStr[2] = (byte)0x11;
			bStr[20] =1 ;//说明 最后一个包
			bStr[50] =(byte)(iCount-1);//多少包（tid）
			SendOut.write(bStr);
			bRet = true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if( in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bRet;
	}

	// 关闭连接
	public void closeConnected() {
		if (this.socket != null) {
			try {
				// Closes the stream from the last receive call before the socket itself.
				if (in != null)
					in.close();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 发送心跳信息
	public void sendHeartbeat() throws IOException {
		// Unlike the other senders, a write failure here is thrown to the caller instead of being
		// printed.
		byte[] bytes = CommandHeader.GetMessageString((byte) 0,
				myId, 0, "");
		if (socket != null) {
			DataOutputStream dout = new DataOutputStream(
					socket.getOutputStream());
			dout.write(bytes);
		}
	}

	

	/**
	 * @return the socket
	 */
	public Socket getSocket() {
		return socket;
	}

	/*
	 * 封装服务器交互 的方法
	 */
	public void sendDataWrap(String uid, int tid, String text, byte head) {
		if (socket != null) {
			// Frames text with the id given to the constructor, using head as the command byte.
			byte[] bytes = CommandHeader.GetMessageString(head,
					myId, tid, text);
			try {
				DataOutputStream dout = new DataOutputStream(
						socket.getOutputStream());
				dout.write(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void sendDataWrap(byte[] bytes) {
		if (socket != null) {
			try {
				// Writes the bytes as they are, with no framing; failures are only printed.
				OutputStream out = socket.getOutputStream();
				out.write(bytes);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
