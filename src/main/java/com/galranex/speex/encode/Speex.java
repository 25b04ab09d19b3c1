package com.galranex.speex.encode;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Speex codec, 8 kHz narrowband: 160 samples make one 20-byte frame (quality 4). Works through
 * JSpeex.
 */
public class Speex {

	private SpeexEncoder encoder;
	private SpeexDecoder decoder;

	public void init() {
		encoder = new SpeexEncoder();
		encoder.init(0, 4, 8000, 1);
		decoder = new SpeexDecoder();
		decoder.init(0, 8000, 1, false);
	}

	/** Encodes size samples from pcm[offset]; returns the bytes written into out. */
	public synchronized int encode(short[] pcm, int offset, byte[] out, int size) {
		if (!encoder.processData(pcm, offset, size)) {
			return 0;
		}
		return encoder.getProcessedData(out, 0);
	}

	/** Decodes size bytes of in into pcm; returns the number of samples. */
	public synchronized int decode(byte[] in, short[] pcm, int size) {
		try {
			decoder.processData(in, 0, size);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return 0;
		}
		return decoder.getProcessedData(pcm, 0);
	}
}
