/*
 * Encodes recorded voice frames with Speex and sends each one over UDP, while also passing the raw
 * audio bytes to a file writer. A recorder hands in frames through putData, which queues copies of
 * up to 160 samples. The run loop takes the oldest frame, encodes it, and puts the encoded bytes
 * after a 28-byte header built with type 22. It sends the result through answerActivity's UDP
 * sender when one exists. setRecording(true) must be called before run starts, or the loop exits
 * at once.
 */
package com.galranex.speex.encode;

import android.util.Log;

import com.galranex.writer.speex.SpeexWriter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.utils.DataChange;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SpeexEncodeThread implements Runnable
{
	/**
	 * One lock guards the recording flag, adding a frame to the queue, and the whole
	 * remove-encode-send step, so a frame is never half-copied when it is encoded.
	 */
	private final Object mutex = new Object();
	private volatile boolean isRecording;
	private Speex speex = new Speex();
	/**
	 * Receives encoder output; after each frame that encodes, it is replaced with a fresh 20-byte
	 * array.
	 */
	private byte[] processedData = new byte[20];
	private byte[] shortBytes = new byte[2];
	List<ReadData> list = null;
	private String fileName;
	private String myId;
	private int teacherId;
	public SpeexEncodeThread(String fileName,String myId,int teacherId)
	{
		speex.init();
		list = Collections.synchronizedList(new LinkedList<ReadData>());
		this.fileName = fileName;
		this.myId = myId;
		this.teacherId = teacherId;
	}

	@Override
	public void run()
	{
		// The writer runs on its own thread and is stopped when this loop ends, so the file gets
		// exactly the frames seen while recording.
		SpeexWriter fileWriter = new SpeexWriter(fileName);
		Thread consumerThread = new Thread(fileWriter);
		fileWriter.setRecording(true);
		consumerThread.start();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while(isRecording())
		{
			// An empty queue is polled every 20 ms rather than waited on, so clearing the flag
			// ends the loop within about one sleep.
			if(list.size()==0)
			{
				try 
				{
					Thread.sleep(20);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				continue;
			}
			if(list.size() > 0)
			{
			//---开始编码发送语音---
				
				int getSize = 0;
				synchronized(mutex)
				{
					ReadData rawdata = list.remove(0);
					// The raw samples are converted to bytes before encoding; these bytes, not the
					// encoded ones, go to the file writer below.
					shortBytes = DataChange.shortsToBytes(rawdata.ready);
					getSize = speex.encode(rawdata.ready, 0, processedData, rawdata.size);
					if(getSize > 0)
					{
						byte[] message = CommandHeader.GetMessageString((byte) 22, myId, teacherId, "");
						//编码后长度转成8字节，按低位在前写入消息头第20~27字节
						byte[] bnameLen = DataTypeChangeHelper.longToByteArray(getSize);
						
						message[20] = bnameLen[7];
						message[21] = bnameLen[6];
						message[22] = bnameLen[5];
						message[23] = bnameLen[4];
						message[24] = bnameLen[3];
						message[25] = bnameLen[2];
						message[26] = bnameLen[1];
						message[27] = bnameLen[0];
						// The buffer is sized as header plus encoded length plus two bytes; for
						// example, a getSize of 20 gives 28+20+2 = 50 bytes.
						byte[] msg = new byte[28+getSize+2];
						System.arraycopy(message, 0,msg, 0,28);
						System.arraycopy(processedData, 0,msg, 28,processedData.length);
						// With no answer activity or no UDP sender, the encoded frame is silently
						// not sent, but the raw bytes are still written to the file.
						if(UserInfoApplication.answerActivity != null)
						{
							if(UserInfoApplication.answerActivity.udpSend != null)
							{
								UserInfoApplication.answerActivity.udpSend.UDPSend(msg);
								System.out.println("-----------发送语音---speex-------"+teacherId+",me="+myId);
							}
						}
					}
				}
				if(getSize > 0)
				{
					fileWriter.putData(shortBytes, shortBytes.length);
					processedData = new byte[20];
				}
			}
		}
		fileWriter.setRecording(false);
	}

	public void putData(short[] data, int size)
	{
			// Once ten frames are waiting, new frames are dropped and logged instead of queued.
			if(list.size() < 10)
			{
				ReadData rd = new ReadData();
				synchronized(mutex)
				{
					rd.size = size;
					// size must be no more than 160, the length of ready, or arraycopy throws.
					System.arraycopy(data,0,rd.ready, 0, size);
					list.add(rd);
				}
			}
			else
			{
				Log.e("speex", "抛掉发送语音");
			}
	}

	/**
	 * @param isRecording the isRecording to set
	 */
	public void setRecording(boolean isRecording)
	{
		synchronized(mutex)
		{
			this.isRecording = isRecording;
		}
	}

	/**
	 * @return the isRecording
	 */
	public boolean isRecording()
	{
		synchronized(mutex)
		{
			return isRecording;
		}
	}

	class ReadData
	{
		private short[] ready = new short[160];
		private int size;
	}
}
