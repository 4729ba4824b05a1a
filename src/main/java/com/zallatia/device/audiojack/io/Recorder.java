/*
 * Captures 16-bit mono microphone audio at the configured input rate on a background thread and
 * copies each read into a queue that a consumer drains through getDataQueue. start builds a fresh
 * AudioRecord and clears the queue. stop ends the loop and joins the thread before stopping the
 * recorder, and release then frees it. Besides the queue, the two threads share only the volatile
 * running flag.
 */
package com.zallatia.device.audiojack.io;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.device.StructConfigParameters;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Records the microphone input and queues each chunk read for the decoder. */
public class Recorder {

	private static final int CHUNK = 1024;

	private final Context _context;
	private final BlockingQueue<short[]> _dataQueue = new LinkedBlockingQueue<short[]>();
	private int _rate = 48000;
	private AudioRecord _record;
	private Thread _thread;
	private volatile boolean _running = false;

	public Recorder(Context context) {
		_context = context;
	}

	public void setConfig(StructConfigParameters config) {
		_rate = config.getFrequenceInput();
	}

	public void start() {
		final int minSize = AudioRecord.getMinBufferSize(_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is the larger of the platform minimum and one chunk of 1024 samples, which is
		// 2048 bytes.
		_record = new AudioRecord.Builder()
				.setContext(_context)
				.setAudioSource(MediaRecorder.AudioSource.MIC)
				.setAudioFormat(new AudioFormat.Builder()
						.setChannelMask(AudioFormat.CHANNEL_IN_MONO)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setSampleRate(_rate)
						.build())
				.setBufferSizeInBytes(Math.max(minSize, CHUNK * 2))
				.build();
		// Clearing before recording starts drops chunks left from an earlier run.
		_dataQueue.clear();
		_record.startRecording();
		_running = true;
		// The thread reads through this local, so release setting _record to null does not touch
		// the loop.
		final AudioRecord record = _record;
		_thread = new Thread("Recorder") {
			@Override
			public void run() {
				final short[] buf = new short[CHUNK];
				while (_running) {
					final int n = record.read(buf, 0, CHUNK);
					// _running is checked again after the blocking read so that a chunk read while
					// stop runs is not queued; copyOf keeps only the n samples read, since buf is
					// reused.
					if (n > 0 && _running) {
						_dataQueue.offer(Arrays.copyOf(buf, n));
					}
				}
			}
		};
		_thread.start();
	}

	public BlockingQueue<short[]> getDataQueue() {
		return _dataQueue;
	}

	public void stop() {
		_running = false;
		if (null != _thread) {
			try {
				// Joining before _record.stop ensures no read is in progress when the recorder
				// stops; an interrupt during the wait is swallowed.
				_thread.join();
			} catch (InterruptedException e) {}
			_thread = null;
		}
		if (null != _record) {
			_record.stop();
		}
	}

	public void release() {
		if (null != _record) {
			_record.release();
			_record = null;
		}
	}
}
