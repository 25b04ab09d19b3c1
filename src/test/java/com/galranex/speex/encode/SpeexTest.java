package com.galranex.speex.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Speech goes out as AudioEncode encodes it and comes back as AudioDecode decodes it. */
public class SpeexTest {

	@Test
	public void speechSurvivesTwentyByteFrames() {
		Speex encoder = new Speex();
		encoder.init();
		Speex decoder = new Speex();
		decoder.init();
		double energyIn = 0, error = 0;
		for (int frame = 0; frame < 10; frame++) {
			short[] pcm = new short[160];
			for (int i = 0; i < 160; i++) {
				int t = frame * 160 + i;
				pcm[i] = (short) (6000 * Math.sin(t * 2 * Math.PI * 300 / 8000)
						+ 3000 * Math.sin(t * 2 * Math.PI * 700 / 8000));
			}
			byte[] processedData = new byte[20];
			assertEquals(20, encoder.encode(pcm, 0, processedData, 160));
			short[] lin = new short[160];
			assertEquals(160, decoder.decode(processedData, lin, 20));
			if (frame >= 5) {
				// the codec has settled; the decoded wave follows the input
				for (int i = 0; i < 160; i++) {
					energyIn += pcm[i] * (double) pcm[i];
					error += (pcm[i] - lin[i]) * (double) (pcm[i] - lin[i]);
				}
			}
		}
		assertTrue("signal to noise too low: " + energyIn / error, energyIn / error > 10);
	}
}
