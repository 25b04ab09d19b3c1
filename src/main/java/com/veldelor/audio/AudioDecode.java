/*
 * Plays received Speex voice frames and also saves the decoded audio to a file. From another
 * thread, putData queues up to 10 encoded frames of at most 20 bytes each. While recording is on,
 * run takes them in arrival order on its own thread, decodes each into 160 samples and writes the
 * bytes to the AudioTrack. It also passes them to a SpeexWriter on a second thread.
 * setRecording(true) must come before run starts, or the loop exits at once.
 */
package com.veldelor.audio;

import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;

import com.galranex.speex.encode.Speex;
import com.galranex.writer.speex.SpeexWriter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.utils.DataChange;
import com.veldelor.utils.DateUtil;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioDecode implements Runnable {

	private Speex speex = new Speex();

	private final Object mutex = new Object();
	private volatile boolean isRecording;
	List<ReadData> list = null;

	private AudioTrack audioTrack;

	private byte[] pcmBytes;

	public AudioDecode(AudioTrack at) {

		speex.init();
		list = Collections.synchronizedList(new LinkedList<ReadData>());
		audioTrack = at;
	}

	@Override
	public void run() {

		SpeexWriter writer = new SpeexWriter(getFileName());
		Thread thread = new Thread(writer);
		writer.setRecording(true);
		thread.start();

		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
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
					short[] lin = new short[160];
					len = speex.decode(rawdata.ready, lin, rawdata.size);

					pcmBytes = DataChange.shortsToBytes(lin);

					audioTrack.write(pcmBytes, 0, pcmBytes.length);
				}

				// Only a positive decode result sends the frame to the file writer, although the
				// track has already been given it.
				if (len > 0) {
					if (pcmBytes != null) {

						writer.putData(pcmBytes, pcmBytes.length);
					}
				}
			}
		}
		// Once recording is turned off the loop ends, and the writer thread is then told to stop.
		writer.setRecording(false);
	}

	private String getFileName() {
		String filepath = Environment.getExternalStorageDirectory().getPath();

		// Files go under Atutor/ followed by the user's phone on external storage, named speech_1_
		// plus a timestamp and answer_phasesname.
		filepath = filepath + "/Atutor/" + ((UserInfoApplication) UserInfoApplication.getAppContext()).getUserPhone() + "/";

		File file = new File(filepath);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		
		long beginTimeMS = System.currentTimeMillis();
		String sTimeTmp = filepath + "speech_1_"+DateUtil.getStringDateTime2(beginTimeMS) + "_"+UserInfoApplication.answer_phasesname+".pcm";
		
		return sTimeTmp;
	}

	public void putData(byte[] buffer, int size) {
		// Once 10 frames are waiting, new ones are dropped and logged instead of queued.
		if (list.size() < 10) {
			ReadData rd = new ReadData();
			synchronized (mutex) {
				rd.size = size;
				// size must be at most 20, the length of ready, or arraycopy throws.
				System.arraycopy(buffer, 0, rd.ready, 0, size);
				list.add(rd);
			}
		}else {
			Log.e("speex", "抛掉接收语音");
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

	class ReadData {

		private byte[] ready = new byte[20];
		private int size;

	}
}
