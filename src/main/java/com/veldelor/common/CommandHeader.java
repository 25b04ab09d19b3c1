/*
 * Defines one-byte command codes for a teacher and student session protocol and builds the fixed
 * 1024-byte frames that carry them. GetMessageString fills a zeroed buffer with leading bytes and
 * the command, then the user id, then either a login name or the company id, and for BARRAGE the
 * text; everything else stays zero.
 */
package com.veldelor.common;

public class CommandHeader {
	public static final byte HEARTBEAT = 0x00; // 心跳包
	public static final byte LOGIN = 0x01; // 登陆
	public static final byte LOGOFF = 0x02; // 退出包
	public static final byte LOGINSUCCESS = 0x03; // 成功登陆
	public static final byte CONNERROR = 0x06; // 错误
	public static final byte PAINTBRUSH = 0x05; // 画笔
	public static final byte LODING = 0x04;// 刷新

	public static final byte PENCIL = 0x10; // 铅笔
	public static final byte IMGTO = 0x11; // 其他老师的铅笔

	// 举手
	public static final byte HANDUP = 0x45; // 举手
	public static final byte ACCEPTANSWER = 0x1f; // 同意回答
	public static final byte REQUESTANSWER = 0x1e; // 上行请求回答
	// 拖动事件
	public static final byte BEGINHOLE = 0x52;// 拖动事件

	// 老师告诉学生回话
	public static final byte SPEEK = 0x46;
	// 老师通知Userid马上取消发言
	public static final byte CANCELSPEAK = 0x47;
	// 老师通知所有学生可以回答问题
	public static final byte REQUESTANSWERFAIL = 0x20;
	// 学生需要通知自己的抢答ID给老师
	public static final byte ANSWERID = 0x22;
	// 老师取消举手
	public static final byte CANCELHANDUP = 0x48;
	// 老师让学生停止发言
	public static final byte STOPSPEAK = 0x49;
	// 老师结束抢答通知所有等待的学生和同意的学生
	public static final byte ENDANSWER = 0x31;
	// 老师通知学生退出教室
	public static final byte EXITGROUP = 0x42;
	// 聊天
	public static final byte SPEECH = 0x16;
	// 弹幕
	public static final byte BARRAGE = 0x60;
	//加入群组的信息
	public static final byte JOINGROUP=0x41;
	//加入群组成功
	public static final byte JOINGROUPOK=0x50;
	// 上麦请求
	public static final byte GROUPRTAUDIOTO = 0x51;
	//切换屏幕与白板的显示
	public static final byte CHANGELIVESTATE=0x55;

	/**
	 * 消息体拼装
	 * 
	 * @param bCommand
	 * @param sUserid
	 * @param nCompanyId
	 * @param msg
	 *            (文本消息)
	 * @return 1024字节的消息
	 */

	public final static byte[] GetMessageString(byte bCommand, String sUserid,
			long nCompanyId, String msg) {
		// Java zero-fills the array, so every byte not written below, including padding after any
		// text, is zero.
		byte[] message = new byte[1024];
		message[0] = (byte) 0xffff;
		message[1] = (byte) 0xffff;
		message[2] = bCommand;
		message[3] = (byte) 0;

		// Userid
		long luserid = 0;
		// A null user id is sent as 0; a non-numeric string makes Long.parseLong throw
		// NumberFormatException.
		if (sUserid != null)
			luserid = Long.parseLong(sUserid);
		byte[] bUserId = DataTypeChangeHelper.longToByteArray(luserid);
		// Bytes 4 to 11 take the eight id bytes in the reverse of the order longToByteArray
		// returns them.
		message[4] = bUserId[7];
		message[5] = bUserId[6];
		message[6] = bUserId[5];
		message[7] = bUserId[4];
		message[8] = bUserId[3];
		message[9] = bUserId[2];
		message[10] = bUserId[1];
		message[11] = bUserId[0];

		String str;
		byte[] bStr;
		switch (bCommand) {
		// Heartbeat leaves bytes 12 to 19 zero, so GetMessageString(HEARTBEAT, null, 5, null) has
		// nonzero values only in bytes 0 and 1: the command is 0x00, the id is 0 and the company
		// id 5 is dropped.
		case HEARTBEAT:
			break;
		case LOGIN:

			// message username
			str = "test";
			// Login always writes the same fixed text from byte 12 on, encoded with the platform
			// default charset, whatever the arguments.
			bStr = str.getBytes();
			for (int i = 0; i < bStr.length; i++) {
				message[12 + i] = bStr[i];
			}
			break;
		// Every other command puts the company id in bytes 12 to 19, reversed the same way as the
		// user id.
		default:// nCompanyId
			byte[] bCompanyId = DataTypeChangeHelper.longToByteArray(
					nCompanyId);
			message[12] = bCompanyId[7];
			message[13] = bCompanyId[6];
			message[14] = bCompanyId[5];
			message[15] = bCompanyId[4];
			message[16] = bCompanyId[3];
			message[17] = bCompanyId[2];
			message[18] = bCompanyId[1];
			message[19] = bCompanyId[0];
		}

		switch (bCommand) {
		case ACCEPTANSWER:
			break;
		case BARRAGE:
			// Only BARRAGE reads msg: a null msg throws here, text over 1002 bytes has its tail
			// overwritten by the closing zeros, and over 1004 bytes the write throws
			// ArrayIndexOutOfBoundsException.
			byte[] bmsg = msg.getBytes();
			for (int i = 0; i < bmsg.length; i++) {
				message[20 + i] = bmsg[i];
			}
			break;
		default:
			break;
		}

		// check code
		message[1022] = (byte) 0x0000;
		message[1023] = (byte) 0x0000;
		return message;
	}
}
