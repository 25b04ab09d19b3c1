/*
 * Appends byte chunks handed over by other threads to a file, on its own thread: putData copies
 * each chunk into the queue, and run drains the queue in order. setRecording(true) must be called
 * before the thread starts. run's loop ends as soon as recording is off and the queue is empty, so
 * a thread started earlier would exit at once.
 */
package com.galranex.writer.speex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes the data it is given into its file from its own thread, until recording stops and the
 * queue is empty.
 */
public class SpeexWriter implements Runnable {

	private final String fileName;
	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private volatile boolean isRecording;

	public SpeexWriter(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void run() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName, true);
			while (isRecording || !queue.isEmpty()) {
				// The 20 ms timeout lets the loop recheck isRecording when no data arrives,
				// instead of blocking forever on an empty queue.
				byte[] data = queue.poll(20, TimeUnit.MILLISECONDS);
				if (data != null) {
					out.write(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void putData(byte[] data, int size) {
		// Only the first size bytes are copied, so the caller can reuse its buffer right away.
		byte[] copy = new byte[size];
		System.arraycopy(data, 0, copy, 0, size);
		queue.offer(copy);
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
}
