/*
 * Keeps one TCP session with the chat server for the logged-in user and turns its incoming packets
 * into app actions. onCreate calls reset, which starts loginThread; after a successful login,
 * loginThread starts a reader thread and a 25-second heartbeat thread, and both loop while
 * isReceive is true. The reader decodes each packet by the command byte at offset 2 and posts a
 * Message with a matching code to receiveMsgHandler, which runs on the main thread and updates
 * activities, the sketchpad, dialogs and the shared connection in UserInfoApplication. Any thread
 * that sees a failure clears isReceive and posts code 6, which tears the session down and stops
 * the service.
 */
package com.veldelor.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.activity.AnswerActivity;
import com.veldelor.activity.IndexActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.RemoteLoadDialog;
import com.veldelor.dialog.ResetConnectDialog;
import com.veldelor.sketchpad.SketchpadView;
import com.veldelor.utils.FileUtil;
import com.veldelor.video.show.VideoShow;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 连接Service
 * 	    1、负责和服务器连接、心跳
 *      2、负责解析接收到数据
 *
 */
public class ConnectService extends Service {

	private String TAG = "ConnectService";
	private SendAndReceiveChat sendChat; // 服务器连接发送消息

	private UserInfoApplication uInfo; // 用户信息
	/**
	 * Replaced by the stored user id in reset before any packet is built.
	 */
	private String myId = "1"; // 我的ID
	private String tcpIp; // 服务器地址
	/**
	 * Shared by the login, reader and heartbeat threads: each loop ends once it is false, and
	 * whichever thread clears it first is the only one that posts a code-6 failure message.
	 */
	private boolean isReceive = true; // 连接是否正常
	/**
	 * Set by the code-6 branch and read in onDestroy to decide whether the CREATEC_ONNECT
	 * broadcast is sent.
	 */
	private boolean isSendBroadcast = false;  // 是否发送创建连接广播

	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "------------onCreate-----------");
		// Server address comes from a string resource; the port is fixed in loginThread.
		tcpIp = getString(R.string.tcpIp);
		uInfo = (UserInfoApplication) getApplicationContext();
		// Published on the application class so other code can reach the running service, and
		// cleared again in onDestroy.
		UserInfoApplication.connectService = this;
		reset();
	}

	/**
	 * Re-reads the user id on each call; with no logged-in user the service stops itself instead
	 * of connecting.
	 */
	public void reset() {
		isReceive = true; // 连接是否正常
		myId = uInfo.getsUserId();
		if (myId != null) {
			new Thread(loginThread).start();
		} else {
			stopSelf();
		}
	}

	// 登录线程
	Runnable loginThread = new Runnable() {
		@Override
		public void run() {
			// Reuses an existing shared connection if one is present, so only one
			// SendAndReceiveChat is held at a time; a new one is created on port 17777 and
			// published for other classes.
			try {
				// 向服务器发送登录命令
				if (UserInfoApplication.sendChat == null) {
					sendChat = new SendAndReceiveChat(tcpIp, 17777, myId);
					UserInfoApplication.sendChat = sendChat;
				} else {
					sendChat = UserInfoApplication.sendChat;
				}
				// The reader and heartbeat start only after login() returns true; if it returns
				// false, neither starts and no failure message is posted.
				if (sendChat.login()) {
					new Thread(receiveMsgThread).start(); // 接收消息线程
					new Thread(tcpHeart).start();// 心跳线程
				}

			} catch (Exception e) {
				e.printStackTrace();
				// 提示框,通知消息没有发送成功
				if (isReceive) {
					// Cleared before posting so that a later failure on another thread does not
					// post a second code 6.
					isReceive = false;
					Message msg = Message.obtain();
					msg.what = 6;
					receiveMsgHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Paint messages held back while SketchpadView.isDraw is true; paintbrushDraw replays them
	 * through the handler.
	 */
	private List<Message> paintbrush = new ArrayList<Message>();

	// 接收服务器消息线程
	Runnable receiveMsgThread = new Runnable() {
		@Override
		public void run() {
			// The loop ends on an empty packet, on a failure, or when another thread or onDestroy
			// clears isReceive.
			while (isReceive) {
				try {
					Log.i(TAG, "-------------receiveMsgThread---------------"
							+ "等待接收文本消息--------------------------------");
					// Re-read on every pass so a connection replaced in UserInfoApplication is
					// picked up.
					sendChat = UserInfoApplication.sendChat;
					Socket socket = sendChat.getSocket();
					socket.isBound();
					socket.isClosed();
					socket.isConnected();
					if (sendChat != null) {
						// The packet is read as a fixed frame of at least 1024 bytes; zeros in
						// bytes 0, 1, 1022 and 1023 are taken as an empty frame and stop the loop
						// without posting an error.
						byte[] inMsg = sendChat.receiveMsg();
						// 空消息,停止接收
						if (inMsg[0] == 0 && inMsg[1] == 0 && inMsg[1023] == 0
								&& inMsg[1022] == 0) {
							break;
						}
						// myId 和 id
						byte[] bMyId = new byte[8];
						byte[] bid = new byte[8];
						// Header layout: command in byte 2, then two 8-byte ids at offsets 4 and
						// 12, decoded by DataTypeChangeHelper.bytesToInt.
						System.arraycopy(inMsg, 4, bMyId, 0, 8);
						System.arraycopy(inMsg, 12, bid, 0, 8);
						String sMyId = String.valueOf(DataTypeChangeHelper
								.bytesToInt(bMyId, 0));
						String sId = String.valueOf(DataTypeChangeHelper
								.bytesToInt(bid, 0));
						// The byte is sign-extended, so command values above 127 would arrive
						// negative and match none of the cases.
						int ICommand = inMsg[2];
						Log.i(TAG, "-----------------------------head-------------------------"
								+ ICommand);
						switch (ICommand) {
						case 3: // 登录成功
							try {
								Log.i(TAG,
										"-----------------------登录成功-------------------------");
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 4:// 异地登录
							try {
								Log.i(TAG,
										"-----------------------异地登录-------------------------");
								// The handler closes the connection and shows the remote-login
								// dialog; the flag below ends any answer session at once from this
								// thread.
								Message msgRemote = Message.obtain();
								msgRemote.what = 4;
								receiveMsgHandler.sendMessage(msgRemote);
								AnswerActivity.isAnswer = false;
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 5: // 画笔
							try {
								Log.i(TAG,
										"-----------------------画笔-------------------------");
								// Paint packet layout: 2-byte type at 28, 8-byte start x, start y,
								// end x and end y at 30, 38, 46 and 54, colour at 62, width at 78,
								// one page byte at 86, 8-byte text length at 87, five style bytes
								// at 95 to 99, and UTF-8 text from 100.
								byte[] typeAry = new byte[2];
								System.arraycopy(inMsg, 28, typeAry, 0,
										typeAry.length);
								// Coordinates travel as decimal strings; getNumber later maps
								// values above 60000 to negatives.
								String type = String.valueOf(DataTypeChangeHelper
										.byte2int(typeAry));

								byte[] startxAry = new byte[8];
								System.arraycopy(inMsg, 30, startxAry, 0,
										startxAry.length);
								String startx = String.valueOf(DataTypeChangeHelper
										.bytesToInt(startxAry, 0));

								byte[] startyAry = new byte[8];
								System.arraycopy(inMsg, 38, startyAry, 0,
										startyAry.length);
								String starty = String.valueOf(DataTypeChangeHelper
										.bytesToInt(startyAry, 0));

								byte[] endxAry = new byte[8];
								System.arraycopy(inMsg, 46, endxAry, 0,
										endxAry.length);
								String endx = String.valueOf(DataTypeChangeHelper
										.bytesToInt(endxAry, 0));

								byte[] endyAry = new byte[8];
								System.arraycopy(inMsg, 54, endyAry, 0,
										endyAry.length);
								String endy = String.valueOf(DataTypeChangeHelper
										.bytesToInt(endyAry, 0));
								byte[] colorAry = new byte[8];
								System.arraycopy(inMsg, 62, colorAry, 0,
										colorAry.length);
								int color = DataTypeChangeHelper.bytesToInt(
										colorAry, 0);
								byte[] widthAry = new byte[8];
								System.arraycopy(inMsg, 78, widthAry, 0,
										widthAry.length);
								int width = DataTypeChangeHelper.bytesToInt(
										widthAry, 0);
								byte[] textSizeAry = new byte[8];
								System.arraycopy(inMsg, 87, textSizeAry, 0,
										textSizeAry.length);
								int textSize = DataTypeChangeHelper.bytesToInt(
										textSizeAry, 0);
								// Page is a single signed byte and later selects the sketchpad
								// view in answerActivity.svs.
								int page = inMsg[86];

								int zitiSize = inMsg[95];
								int cuti = inMsg[96];
								int xieti = inMsg[97];
								int xiehuaxian = inMsg[98];
								int shanchuxian = inMsg[99];

								// Keeps the text inside the frame: with a 1024-byte frame the
								// length may be 0 to 924, and anything else throws, skipping this
								// packet only.
								if (textSize < 0 || textSize > inMsg.length - 100) {
									throw new IllegalArgumentException("textSize: " + textSize);
								}
								byte[] textAry = new byte[textSize];
								System.arraycopy(inMsg, 100, textAry, 0,
										textAry.length);
								String text = new String(textAry, "UTF-8");

								Message msg3 = new Message();
								Bundle data = new Bundle();
								data.putString("type", type);
								data.putString("startx", startx);
								data.putString("starty", starty);
								data.putString("endx", endx);
								data.putString("endy", endy);
								data.putInt("color", color);
								data.putInt("width", width);
								data.putString("text", text);
								data.putInt("zitiSize", zitiSize);
								data.putInt("cuti", cuti);
								data.putInt("page", page);
								data.putInt("xieti", xieti);
								data.putInt("xiehuaxian", xiehuaxian);
								data.putInt("shanchuxian", shanchuxian);

								msg3.setData(data);
								msg3.what = 5;
								// While the local user is drawing, remote strokes are queued
								// rather than applied.
								if (SketchpadView.isDraw) {
									paintbrush.add(msg3);
								} else {
									receiveMsgHandler.sendMessage(msg3);
								}
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 31:
							try {
								// An incoming request is ignored while an answer session is
								// already open; otherwise the sender id becomes teacherId for the
								// handler.
								if (AnswerActivity.isAnswer) {
									Log.i(TAG,
											"-----------------------正在答疑-------------------------");
								} else {
									Log.i(TAG,
											"-----------------------接受答疑-------------------------");
									Message msg = Message.obtain();
									msg.what = 31;
									Bundle data = new Bundle();
									data.putString("teacherId", sId);
									data.putString("sMyId", sMyId);
									msg.setData(data);
									receiveMsgHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 32:
							// 请求答疑失败
							try {
								Log.i(TAG,
										"-----------------------请求答疑失败-------------------------");
								// The handler clears the pending-request flag, notifies the
								// teacher list adapter and shows a toast.
								Message msg = Message.obtain();
								msg.what = 32;
								receiveMsgHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 49:
							try {
								// 结束答疑
								Log.i(TAG,
										"-----------------------结束答疑-------------------------");
								Message msg = Message.obtain();
								msg.what = 49;
								receiveMsgHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 66:
							try {
								// 退出直播
								Log.i(TAG,
										"-----------------------退出直播------------------------->"
												+ sId);
								Message msg = Message.obtain();
								msg.what = 66;
								// The sender id is passed on so the video screen knows who left.
								msg.obj = sId;
								receiveMsgHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 70:
							try {
								receiveMsgHandler.sendEmptyMessage(70);
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 73:
							try {
								receiveMsgHandler.sendEmptyMessage(73);
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 80:
							try {
								receiveMsgHandler.sendEmptyMessage(80);
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 85:
							try {
								// 暂停直播
								int istatus = inMsg[20];
								Log.i(TAG,
										"-----------------------暂停直播------------------------->"
												+ istatus);
								// The status byte at offset 20 is boxed into msg.obj and unboxed
								// as Integer by the handler.
								Message msg = Message.obtain();
								msg.obj = istatus;
								msg.what = 85;
								receiveMsgHandler.sendMessage(msg);
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 96:
							try {
								Log.i(TAG,
										"-----------------------弹幕-------------------------");
								// Bytes 20 to 1021 are decoded as UTF-8; zero padding in that
								// range stays in the string as NUL characters.
								byte[] barrageAry = new byte[1002];
								System.arraycopy(inMsg, 20, barrageAry, 0,
										barrageAry.length);
								String barrage = new String(barrageAry, "UTF-8");
								Log.i(TAG,
										"------------------------------------------------"
												+ barrage);
								Message msgBarrage = Message.obtain();
								msgBarrage.what = 96;
								Bundle bundleBarrage = new Bundle();
								bundleBarrage.putString("barrage", barrage);
								msgBarrage.setData(bundleBarrage);
								receiveMsgHandler.sendMessage(msgBarrage);
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					}
				} catch (Exception e) {
					// 接收数据报错，通知连接异常
					e.printStackTrace();
					// Any read or decode error outside the per-command catches ends the loop and
					// reports the connection as lost once.
					if (isReceive) {
						isReceive = false;
						Message msg = Message.obtain();
						msg.what = 6;
						receiveMsgHandler.sendMessage(msg);
						break;
					}
				}
			}
		}
	};

	/**
	 * Posted as a separate message by the code-6 branch, so stopSelf runs only after that branch
	 * has finished its cleanup.
	 */
	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ConnectService.this.stopSelf();
		}
	};

	/**
	 * Created while the service is constructed, so it runs on the main thread; UI work is done
	 * here and network sends are pushed back to a background thread.
	 */
	private Handler receiveMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Read for every message; cases posted with sendEmptyMessage get an empty Bundle and
			// do not use it.
			Bundle d = msg.getData();
			super.handleMessage(msg);
			switch (msg.what) {
			case 3://登录成功
				Log.i(TAG, "-----------------------登录成功-------------------------");
				break;
			case 4://异地登录
				Log.i(TAG, "----------------------44444444444444----------------------");
				// Clears both the service field and the shared reference so the heartbeat and
				// other classes see no connection.
				if (sendChat != null) {
					sendChat.closeConnected();
					sendChat = null;
					UserInfoApplication.sendChat = null;
				}
				new RemoteLoadDialog(ScreenStopManager.getScreenStopManager()
						.currentActivity()).show();
				break;
			case 5: // 画笔
				// Strokes are drawn only during an answer session; otherwise the packet is
				// dropped.
				if (AnswerActivity.isAnswer) {
					Log.i(TAG, "-----------------------画笔-------------------------");
					String type = d.getString("type");
					String startx = d.getString("startx");
					String starty = d.getString("starty");
					String endx = d.getString("endx");
					String endy = d.getString("endy");
					String text = d.getString("text");
					int color = d.getInt("color");
					int width = d.getInt("width");
					int zitiSize = d.getInt("zitiSize");
					int cuti = d.getInt("cuti");
					int xieti = d.getInt("xieti");
					int page = d.getInt("page");
					int xiehuaxian = d.getInt("xiehuaxian");
					int shanchuxian = d.getInt("shanchuxian");
					drawing(type, startx, starty, endx, endy, width, color, text, zitiSize, cuti, xieti,
							xiehuaxian, shanchuxian, page);
				}
				break;
			case 6:
				Log.i(TAG, "----------------------66666666666---连接异常-------------------");
				// Connection lost: close the socket, close the video screen, and end any open
				// answer session as if the other side left.
				if (sendChat != null) {
					sendChat.closeConnected();
					sendChat = null;
					UserInfoApplication.sendChat = null;
				}
				if (UserInfoApplication.videoShowActivity != null) {
					UserInfoApplication.videoShowActivity.finish();
				}
				AnswerActivity.isAnswer = false;
				try {
					if (UserInfoApplication.answerActivity != null) {
						Toast.makeText(ConnectService.this, "结束答疑",
								Toast.LENGTH_SHORT).show();
						UserInfoApplication.answerActivity.isOtherOut = true;
						UserInfoApplication.answerActivity
								.endAnswer();
					}
					// The first disconnect stores a timestamp; later disconnects measure from it.
					if (IndexActivity.DISCON_CONNECT_TIME == 0) {
						IndexActivity.DISCON_CONNECT_TIME = System.currentTimeMillis();
					}
					long time = System.currentTimeMillis() - IndexActivity.DISCON_CONNECT_TIME;
					Log.i(TAG, "----------------------time------------------>"+time);
					// Integer seconds must exceed 10: 10999 ms gives 10 and keeps silent
					// reconnecting, while 11000 ms gives 11 and shows the reconnect dialog.
					if (time / 1000 > 10) {
						Log.i(TAG, "----------------------与服务器断开连接,点击重新连接------------------>"+time);
						new ResetConnectDialog(ScreenStopManager.getScreenStopManager()
								.currentActivity(), "与服务器断开连接,点击重新连接.").show();
						// When the dialog is shown, the reconnect broadcast in onDestroy is
						// suppressed; inside the window it is sent so a new connection is created
						// automatically.
						isSendBroadcast = false;
					} else {
						isSendBroadcast = true;
					}
					errorHandler.sendMessage(Message.obtain());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 31: // 接受答疑
				// Clears the pending-request flag before opening the answer screen.
				UserInfoApplication.isRequestAnswer = false;
				Log.i(TAG, "-----------------------接受答疑-------------------------");
				if (UserInfoApplication.myTeacherListview != null) {
					final String sMyId = d.getString("sMyId");
					final String teacherId = d.getString("teacherId");
					Intent intent = new Intent();
					intent.setClass(UserInfoApplication.myTeacherListview,
							AnswerActivity.class);
					intent.putExtra("teacherId", teacherId);
					UserInfoApplication.myTeacherListview.startActivity(intent);
					// The acceptance reply is a network send, so it runs on its own thread instead
					// of the main thread; teacherId must be a decimal long or parseLong throws
					// there.
					new Thread() {
						public void run() {
							byte[] message = CommandHeader.GetMessageString(
									(byte) 31, sMyId, Long
											.parseLong(teacherId), "");
							if (UserInfoApplication.sendChat != null) {
								UserInfoApplication.sendChat
										.sendDataWrap(message);
							}
						};
					}.start();
				}

				break;
			case 32: // 请求答疑失败
				Log.i(TAG, "-----------------------请求答疑失败-------------------------");
				// The teacher list adapter is only poked with an empty message; what it does with
				// it is up to its handler.
				if (UserInfoApplication.myTeacherAdapter != null) {
					UserInfoApplication.myTeacherAdapter.handler
							.sendMessage(Message.obtain());
				}
				UserInfoApplication.isRequestAnswer = false;
				Toast.makeText(ConnectService.this, "请求答疑失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 96: // 弹幕
				String barrage = d.getString("barrage");
				// Forwarded as a broadcast from the current activity so any receiver for
				// BARRAGE_ACTION can show it.
				Intent barrageIntent = new Intent("BARRAGE_ACTION");
				barrageIntent.putExtra("barrage", barrage);
				ScreenStopManager.getScreenStopManager().currentActivity()
						.sendBroadcast(barrageIntent);
				break;
			case 49:
				// Same teardown as the end-of-answer part of code 6, but the connection stays
				// open.
				UserInfoApplication.isRequestAnswer = false;
				Log.i(TAG, "-----------------------结束答疑-------------------------");
				if (UserInfoApplication.myTeacherAdapter != null) {
					UserInfoApplication.myTeacherAdapter.handler
							.sendMessage(Message.obtain());
				}
				if (UserInfoApplication.answerActivity != null) {
					Toast.makeText(ConnectService.this, "结束答疑",
							Toast.LENGTH_SHORT).show();
					UserInfoApplication.answerActivity.isOtherOut = true;
					UserInfoApplication.answerActivity.endAnswer();
				}
				break;
			case 66:
				Log.i(TAG,
						"-----------handler------------退出直播-------------------------");
				if (UserInfoApplication.videoShowActivity != null) {
					// msg.obj holds the sender id from the header.
					UserInfoApplication.videoShowActivity.exitCourse((String) msg.obj);
				}
				break;
			case 70:
				if (UserInfoApplication.videoShowActivity != null) {
					UserInfoApplication.videoShowActivity.sendAudio();
				}
				break;
			case 73:
				if (UserInfoApplication.videoShowActivity != null) {
					UserInfoApplication.videoShowActivity.stopAudio();
				}
				break;
			case 80:
				if (UserInfoApplication.videoShowActivity != null) {
					VideoShow videoShowActivity = UserInfoApplication.videoShowActivity;
				}
				break;
			case 85:
				Log.i(TAG, "-----------handler------------暂停直播-------------------------");
				if (UserInfoApplication.videoShowActivity != null) {
					// The status byte from offset 20, unboxed here; a negative byte value arrives
					// unchanged.
					UserInfoApplication.videoShowActivity.setLiveStatus((Integer) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 绘制画笔
	 */
	private void drawing(String type, String startx, String starty,
			String endx, String endy, int penSize, int strokeColor,
			String text, int zitiSize, int cuti, int xieti, int xiehuaxian, int shanchuxian, int page) {
		// Converts 16-bit wrapped values to negatives, for example "65526" becomes "-10".
		startx = getNumber(startx);
		starty = getNumber(starty);
		endx = getNumber(endx);
		endy = getNumber(endy);
		SketchpadView sv = null;
		// The target view is chosen by the page byte; with no answer screen nothing is drawn.
		if (UserInfoApplication.answerActivity != null) {
			sv = UserInfoApplication.answerActivity.svs.get(page);
		}
		if (sv != null) {
			// Stroke type, pen size and colour are saved here and restored at the end, so a remote
			// stroke does not change the local user's tool settings.
			int tempType = sv.m_strokeType;
			int tempPenSize = SketchpadView.m_penSize;
			int tempStrokeColor = SketchpadView.m_strokeColor;
				SketchpadView.m_penSize = penSize;
				try {
					String color = String.valueOf(strokeColor);
					// The colour is a 9-digit decimal with each channel stored plus 100: 255128100
					// gives r 155, g 28, b 0; a shorter value throws here and the previous colour
					// stays in effect.
					int r = Integer.parseInt(color.substring(0, 3)) - 100;
					int g = Integer.parseInt(color.substring(3, 6)) - 100;
					int b = Integer.parseInt(color.substring(6, 9)) - 100;
					SketchpadView.m_strokeColor = Color.rgb(r, g, b);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sv != null) {
					// Types 1, 2, 3 and 6 map to stroke types 6, 9, 7 and 15 and all follow the
					// same steps: record, press at the start point, push the tool on the undo
					// stack, release at the end point, then paint it onto the canvas.
					if ("1".equals(type)) { // 1直线
						recordAction(String.valueOf(6),
								String.valueOf(SketchpadView.m_penSize),
								String.valueOf(SketchpadView.m_strokeColor),
								startx, starty, endx, endy);
						sv.setStrokeType(6);
						sv.m_curTool.touchDown(Float.parseFloat(startx), Float.parseFloat(starty));
						sv.invalidate();
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);
					} else if ("2".equals(type)) { // 2橡皮擦
						recordAction(String.valueOf(9),
								String.valueOf(SketchpadView.m_penSize),
								String.valueOf(SketchpadView.m_strokeColor),
								startx, starty, endx, endy);
						sv.setStrokeType(9);
						sv.m_curTool.touchDown(Float.parseFloat(startx), Float.parseFloat(starty));
						sv.invalidate();
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);
					} else if ("3".equals(type)) { // 3圆
						recordAction(String.valueOf(7),
								String.valueOf(SketchpadView.m_penSize),
								String.valueOf(SketchpadView.m_strokeColor),
								startx, starty, endx, endy);
						sv.setStrokeType(7);
						sv.m_curTool.touchDown(Float.parseFloat(startx), Float.parseFloat(starty));
						sv.invalidate();
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);
					} else if ("4".equals(type)) { // 4撤销
						// Undo, drag and clear-screen types act on the view in
						// UserInfoApplication.sv, not the page view chosen above; startx carries
						// the stroke index.
						UserInfoApplication.sv.m_undoStack
								.removeDraw(Integer.parseInt(startx));
					} else if ("5".equals(type)) { // 5文字
						long timeMS = System.currentTimeMillis();
						// Text records use action 0 semantics with stroke type 20 plus the text
						// and its five style flags, in the same "[]"-separated layout recordAction
						// writes.
						String record = timeMS - AnswerActivity.beginTimeMS+ "<mid>"
								+ "5" + "[]"
								+ "20"
								+ "[]"
								+ SketchpadView.m_penSize
								+ "[]"
								+ SketchpadView.m_strokeColor
								+ "[]"
								+ startx
								+ "[]"
								+ starty
								+ "[]"
								+ endx
								+ "[]"
								+ endy
								+ "[]"
								+ text + "[]" + zitiSize
								+ "[]" + cuti
								+ "[]" + xieti + "[]" + xiehuaxian + "[]" + shanchuxian + "[]" + "<split>";
						FileUtil.writeFile(
								AnswerActivity.recordingPath,
								record);

						// Text attributes are static on SketchpadView, so the text tool reads them
						// while drawing; they are not restored afterwards.
						SketchpadView.TEXT = text;
						SketchpadView.zitiSize = zitiSize;
						SketchpadView.cuti = cuti;
						SketchpadView.xieti = xieti;
						SketchpadView.xiehuaxian = xiehuaxian;
						SketchpadView.shanchuxian = shanchuxian;
						sv.setStrokeType(20);
						// The text tool gets no touchDown; its position comes from the explicit
						// start and end setters.
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.setStartx(Float.parseFloat(startx));
						sv.m_curTool.setStarty(Float.parseFloat(starty));
						sv.m_curTool.setEndx(Float.parseFloat(endx));
						sv.m_curTool.setEndy(Float.parseFloat(endy));
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.draw(sv.m_canvas);
					} else if ("6".equals(type)) { // 6激光笔
						recordAction(String.valueOf(15),
								String.valueOf(SketchpadView.m_penSize),
								String.valueOf(SketchpadView.m_strokeColor),
								startx, starty, endx, endy);
						sv.setStrokeType(15);
						sv.m_curTool.touchDown(Float.parseFloat(startx), Float.parseFloat(starty));
						sv.invalidate();
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);
					} else if ("17".equals(type)) { // 直线拖动
						sv = UserInfoApplication.sv;
						Log.i(TAG, "--------------直线拖动----------------" + startx);
						// For drag types the three values are passed as integers: startx, starty
						// and endx; endy is not used.
						UserInfoApplication.sv.m_undoStack.otherDrag(
								Integer.parseInt(startx),
								Integer.parseInt(starty), Integer.parseInt(endx));
					} else if ("18".equals(type)) { // 圆-拖动
						UserInfoApplication.sv.m_undoStack.otherDrag(
								Integer.parseInt(startx),
								Integer.parseInt(starty), Integer.parseInt(endx));
					} else if ("19".equals(type)) { // 橡皮拖动
						UserInfoApplication.sv.m_undoStack.otherDrag(
								Integer.parseInt(startx),
								Integer.parseInt(starty), Integer.parseInt(endx));
					} else if ("21".equals(type)) { // 铅笔拖动
						Log.i(TAG, "--------------铅笔拖动----------------" + startx);
						// Pencil drags go through dragPencil, unlike the other drag types.
						UserInfoApplication.sv.m_undoStack.dragPencil(
								Integer.parseInt(startx),
								Integer.parseInt(starty), Integer.parseInt(endx));
					} else if ("22".equals(type)) { // 文本-拖动
						Log.i(TAG, "--------------文字拖动----------------" + startx);
						UserInfoApplication.sv.m_undoStack.otherDrag(
								Integer.parseInt(startx),
								Integer.parseInt(starty), Integer.parseInt(endx));
					} else if ("23".equals(type)) { // 图片-拖动
						UserInfoApplication.sv.m_undoStack.otherDrag(
								Integer.parseInt(startx),
								Integer.parseInt(starty), Integer.parseInt(endx));
					} else if ("24".equals(type)) { // 翻页
						System.out.println("-------------------翻页-------------------"
								+ startx);
						if ((UserInfoApplication.answerActivity != null)) {
							// For a page turn, startx holds the target page number.
							UserInfoApplication.answerActivity.page(Integer
									.parseInt(startx));
						}
					} else if ("25".equals(type)) { // 清屏
						if ((UserInfoApplication.answerActivity != null)) {
							// Clearing is also logged as action 9 with startx, but only while an
							// answer session is open.
							UserInfoApplication.sv.clearAllStrokes();
							if (AnswerActivity.isAnswer) {
								long timeMS = System.currentTimeMillis();
								String record = timeMS - AnswerActivity.beginTimeMS+ "<mid>" + "9" + "[]"
										+ startx + "<split>";
								FileUtil.writeFile(AnswerActivity.recordingPath, record);
							}
						}
					}
				}
			// Redraws and restores the saved tool settings for every type, including the ones that
			// do not draw.
			sv.invalidate();
			sv.m_strokeType = tempType;
			SketchpadView.m_penSize = tempPenSize;
			SketchpadView.m_strokeColor = tempStrokeColor;
		}
	}

	/**
	 * Appends one line to the session recording: milliseconds since AnswerActivity.beginTimeMS,
	 * "<mid>", action 0, then stroke type, pen size, colour and the four coordinates, each ended
	 * by "[]", closed by "<split>". With 1500 ms elapsed, type 6, size 3, colour c and a line from
	 * 10,20 to 30,40 it writes "1500<mid>0[]6[]3[]c[]10[]20[]30[]40[]<split>".
	 */
	public void recordAction(String m_strokeType, String m_penSize,
			String m_strokeColor, String startx, String starty, String endx,
			String endy) {
		long timeMS = System.currentTimeMillis();
		String record = timeMS - AnswerActivity.beginTimeMS + "<mid>" + "0" + "[]"
				+ m_strokeType + "[]" + m_penSize + "[]" + m_strokeColor + "[]"
				+ startx + "[]" + starty + "[]" + endx + "[]" + endy + "[]"
				+ "<split>";
		FileUtil.writeFile(AnswerActivity.recordingPath, record);
	}

	/**
	 * Replays the queued paint messages in arrival order through the handler and then empties the
	 * queue; each Message is sent once, since the list is cleared right after.
	 */
	public void paintbrushDraw() {
		for (int i = 0; i < paintbrush.size(); i++) {
			receiveMsgHandler.sendMessage(paintbrush.get(i));
		}
		paintbrush.clear();
	}

	/**
	 * Reads the value as an unsigned 16-bit number and converts values over 60000 back to their
	 * negative form by subtracting 65536; values up to 60000 are returned unchanged.
	 */
	public String getNumber(String s) {
		// 注意此处是负数，必须是减
		return (Integer.parseInt(s) > 60000) ? (String
				.valueOf(Integer.parseInt(s) - 65536)) : s;
	}

	// 开启发送心跳包
	Runnable tcpHeart = new Runnable() { // 发送心跳包
		public void run() {
			while (isReceive) {
				try {
					// The first heartbeat goes out 25 seconds after login, then every 25 seconds.
					Thread.sleep(1000 * 25);
					// A missing shared connection is handled like a failed send: one code-6
					// message and the loop ends.
					if (UserInfoApplication.sendChat != null) {
						UserInfoApplication.sendChat.sendHeartbeat();
						Log.i(TAG, "--------------heart----------------");
					} else {
						Log.e(TAG, "--------------heart-null---------------");
						// 提示框,通知消息没有发送成功
						if (isReceive) {
							Message msg = Message.obtain();
							msg.what = 6;
							receiveMsgHandler.sendMessage(msg);
							isReceive = false;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 提示框,通知消息没有发送成功
					if (isReceive) {
						// Any exception, including an interrupted sleep, counts as a lost
						// connection.
						isReceive = false;
						Message msg = Message.obtain();
						msg.what = 6;
						receiveMsgHandler.sendMessage(msg);
					}
					Log.e(TAG, "--------------heart-error---------------");
					break;
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "------------onStartCommand-----------");
		// Connection setup happens in onCreate, so repeated starts do not open another connection.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "------------onDestroy-----------");
		// Sent before cleanup so that, inside the reconnect window, the current activity can start
		// a new connection.
		if (isSendBroadcast) {
			Log.i(TAG, "----------------------发送创建连接广播------------------");
			Intent createConnect = new Intent("CREATEC_ONNECT");
			ScreenStopManager.getScreenStopManager().currentActivity()
			.sendBroadcast(createConnect);
		}
		// Lets the reader and heartbeat loops end at their next check.
		isReceive = false;
		UserInfoApplication.connectService = null;
		// Closes the connection and clears the shared reference so a later login creates a fresh
		// one.
		if (sendChat != null) {
			sendChat.closeConnected();
			sendChat = null;
			UserInfoApplication.sendChat = null;
		}

	}
}
