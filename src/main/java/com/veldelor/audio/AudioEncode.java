/*
 * Compresses microphone PCM frames with Speex and sends each one as a UDP packet, while also
 * saving the raw audio to a file. From the caller's thread, putData queues up to 10 frames of at
 * most 160 samples. While recording is on, run takes them in order and encodes each into
 * processedData. It builds a 28-byte header with command 0x51, the sender id and the group id, and
 * sends header plus payload through the UDPSendHelper. A SpeexWriter on a second thread receives
 * each frame's PCM. setRecording(true) must come before run starts, or the loop ends at once.
 */
package com.veldelor.audio;

import android.os.Environment;
import android.util.Log;

import com.galranex.speex.encode.Speex;
import com.galranex.writer.speex.SpeexWriter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.udp.UDPSendHelper;
import com.veldelor.utils.DataChange;
import com.veldelor.utils.DateUtil;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioEncode implements Runnable {

	private Speex speex = new Speex();

	private final Object mutex = new Object();

	private volatile boolean isRecording;// 录音状态

	private byte[] processedData = new byte[20];// 压缩后的数据

	List<ReadData> list = null;
	private byte[] pcmBytes = new byte[2];

	private UDPSendHelper audioUDP;
	private String myId;
	private int groupId;

	public AudioEncode(String id, int groupid, UDPSendHelper aUDP) {
		speex.init();
		list = Collections.synchronizedList(new LinkedList<ReadData>());

		myId = id;
		groupId = groupid;
		audioUDP = aUDP;

	}

	@Override
	public void run() {
		SpeexWriter writer = new SpeexWriter(getFileName());
		Thread thread = new Thread(writer);
		writer.setRecording(true);
		thread.start();

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		int len = 0;

		while (isRecording()) {

			// With nothing queued, the loop sleeps 20 ms and polls again instead of blocking.
			if (list.size() == 0) {

				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if (list.size() > 0) {
				synchronized (mutex) {
					ReadData rawdata = list.remove(0);
					// The samples are converted before encoding and kept in pcmBytes, so the file
					// receives raw PCM, not the encoded bytes.
					pcmBytes = DataChange.shortsToBytes(rawdata.ready);
					len = speex.encode(rawdata.ready, 0, processedData, rawdata.size);
					if (len > 0) {
						byte[] msgin = CommandHeader.GetMessageString((byte) 0x51, myId, groupId, "");

						byte[] bnameLen = DataTypeChangeHelper.longToByteArray(len);

						// 编码后长度按小端写入头部第20~27字节
						msgin[20] = bnameLen[7];
						msgin[21] = bnameLen[6];
						msgin[22] = bnameLen[5];
						msgin[23] = bnameLen[4];
						msgin[24] = bnameLen[3];
						msgin[25] = bnameLen[2];
						msgin[26] = bnameLen[1];
						msgin[27] = bnameLen[0];

						// The payload starts right after the 28-byte header; for example, len 20
						// gives a 50-byte packet with processedData at offsets 28 to 47 and the
						// last two bytes left zero.
						byte[] packet = new byte[len + 28 + 2];
						System.arraycopy(msgin, 0, packet, 0, 28);
						System.arraycopy(processedData, 0, packet, 28, processedData.length);

						audioUDP.UDPSend(packet);
					}
				}
				if (len > 0) {
					writer.putData(pcmBytes, pcmBytes.length);

					// A fresh 20-byte buffer after each encoded frame means the next encode starts
					// from zeros.
					processedData = new byte[20];
				}
			}
		}
		// Once recording is turned off the loop ends, and the writer thread is then told to stop.
		writer.setRecording(false);
	}

	public void putData(short[] buffer, int size) {
		// Beyond 10 waiting frames, new input is dropped and logged, which bounds memory and
		// delay.
		if (list.size() < 10) {
			ReadData rd = new ReadData();
			synchronized (mutex) {
				rd.size = size;
				// size must not exceed 160, the length of ready, or arraycopy throws.
				System.arraycopy(buffer, 0, rd.ready, 0, size);
				list.add(rd);
			}
		} else {
			Log.e("speex", "抛掉发送语音");
		}
	}

	public void setRecording(boolean isRecording) {
		synchronized (mutex) {
			this.isRecording = isRecording;
		}
	}

	public boolean isRecording() {
		synchronized (mutex) {
			return isRecording;
		}
	}

	private String getFileName() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		
		// Files go under Atutor/ followed by UserInfoApplication.answerTeaHeadImgUrl, with the
		// prefix speech_2_ where the decoder uses speech_1_.
		filepath = filepath + "/Atutor/" + UserInfoApplication.answerTeaHeadImgUrl + "/";

		File file = new File(filepath);
		if (!file.isDirectory()) {
			file.mkdirs();
		}

		long beginTimeMS = System.currentTimeMillis();
		String sTimeTmp = filepath + "speech_2_"+DateUtil.getStringDateTime2(beginTimeMS) + "_"+UserInfoApplication.answer_phasesname+".pcm";

		return sTimeTmp;
	}

	class ReadData {

		private short[] ready = new short[160];
		private int size;

	}
}
