package jack;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayDeque;

/**
 * Stand-in for the card reader on the audio jack (a device, not rebuilt here): it hears every
 * sample that the phone plays and hands it back on the microphone in real time, silence when there
 * is none. So it answers each command with the command itself, and a reader frame is sent by
 * playing it through a Player.
 */
public class LoopbackReader implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {

	private final int _rate;
	private final ArrayDeque<Short> _samples = new ArrayDeque<Short>();

	public LoopbackReader(int rate) {
		_rate = rate;
	}

	/** Plugs this reader into the jack of the Robolectric host. */
	public static LoopbackReader install(int rate) {
		LoopbackReader reader = new LoopbackReader(rate);
		ShadowAudioTrack.addAudioDataListener(reader);
		ShadowAudioRecord.setSource(reader);
		return reader;
	}

	/** Samples heard and not yet handed back. */
	public synchronized int pending() {
		return _samples.size();
	}

	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		for (int i = 0; i + 1 < data.length; i += 2) {
			_samples.add((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
		}
	}

	@Override
	public int readInShortArray(short[] buf, int offset, int size, boolean isBlocking) {
		synchronized (this) {
			for (int i = 0; i < size; ++i) {
				final Short s = _samples.poll();
				buf[offset + i] = (null != s) ? s : 0;
			}
		}
		try {
			Thread.sleep(1000L * size / _rate);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}
}
