package com.zallatia.device.audiojack.io;

import android.media.AudioTrack;

import com.zallatia.device.StructConfigParameters;

/** Loops a sine helper tone at half the baud rate, which the reader hears as a lead-in of 0 bits. */
public class TonePlayer {

	private int _rate = 48000;
	private int _baud = 2400;
	private AudioTrack _track;

	public void setConfig(StructConfigParameters config) {
		_rate = config.getFrequenceOutput();
		_baud = config.getBaudRate();
	}

	public void play() {
		release();
		final int freq = _baud / 2;
		// the buffer holds the fewest whole cycles that fill whole samples: rate / gcd(rate, freq)
		int g = _rate;
		for (int h = freq; 0 != h; ) {
			final int r = g % h;
			g = h;
			h = r;
		}
		// 48000 Hz and 1200 Hz give 40 samples, one cycle; 44100 Hz gives 147 samples, four
		// cycles.
		final short[] pcm = new short[_rate / g];
		for (int i = 0; i < pcm.length; ++i) {
			pcm[i] = (short) (Player.LEVEL * Math.sin(2 * Math.PI * freq * i / _rate));
		}
		_track = Player.load(pcm, _rate);
		// Loop count -1 repeats until release.
		_track.setLoopPoints(0, pcm.length, -1);
		_track.play();
	}

	public void release() {
		_track = Player.free(_track);
	}
}
