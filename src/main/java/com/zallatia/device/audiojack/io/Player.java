package com.zallatia.device.audiojack.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;

/**
 * Plays a command to the reader as an F2F wave: every bit cell starts with a level change and a 1
 * bit changes level again at mid-cell. A frame is 16 lead-in 0 bits, then each byte as a 1 start
 * bit and 8 data bits (least significant first), then two 0 bits.
 */
public class Player {

	static final short LEVEL = 16000;

	private final ReaderInfo.DEVICE_TYPE _readerType;
	private int _rate = 48000;
	private int _baud = 2400;
	private AudioTrack _track;

	public Player(ReaderInfo.DEVICE_TYPE readerType) {
		_readerType = readerType;
	}

	public void setConfig(StructConfigParameters config) {
		_rate = config.getFrequenceOutput();
		_baud = config.getBaudRate();
	}

	public void startPlayingCommand(byte[] command) {
		stopCommand();
		// Samples per bit may be fractional: 44100 / 2400 = 18.375.
		final double spb = (double) _rate / _baud;
		// RWaveParser learns a cell's bit only at the next level change, so the second end bit
		// gives the edge that ends the first. A 4-byte command is 16 + 36 + 2 = 54 bits.
		final int bits = 16 + command.length * 9 + 2;
		final short[] pcm = new short[(int) Math.round(bits * spb)];
		short level = -LEVEL;
		double t = 0;
		int pos = 0;
		for (int b = 0; b < bits; ++b) {
			// lead-in and end bits are 0; each byte is a 1 start bit, then its data bits
			final int i = b - 16;
			boolean one = false;
			if (i >= 0 && i < command.length * 9) {
				// Position 0 of each 9 is the start bit. Position k takes bit k - 1 of the byte,
				// least significant first.
				one = (0 == i % 9) || 0 != ((command[i / 9] >> (i % 9 - 1)) & 1);
			}
			for (int half = one ? 2 : 1; half > 0; --half) {
				level = (short) -level;
				t += one ? spb / 2 : spb;
				// Edges come from rounding the running time t, so fractional rounding does not add
				// up over the frame.
				for (; pos < Math.round(t); ++pos) {
					pcm[pos] = level;
				}
			}
		}
		_track = load(pcm, _rate);
		_track.play();
	}

	/** Writes the samples as little-endian bytes to a static mono track on STREAM_MUSIC. */
	static AudioTrack load(short[] pcm, int rate) {
		final byte[] bytes = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; ++i) {
			bytes[2 * i] = (byte) pcm[i];
			bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bytes.length, AudioTrack.MODE_STATIC);
		track.write(bytes, 0, bytes.length);
		return track;
	}

	/** Stops and frees a track; returns null for the caller's field. */
	static AudioTrack free(AudioTrack track) {
		if (null != track) {
			track.stop();
			track.release();
		}
		return null;
	}

	public void stopCommand() {
		_track = free(_track);
	}

	public void release() {
		stopCommand();
	}
}
