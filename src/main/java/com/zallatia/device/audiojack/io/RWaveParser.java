package com.zallatia.device.audiojack.io;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes the reader's F2F wave (see Player) into packets. A burst starts at the first level change
 * after silence and ends after more than 2 bit lengths without one. Intervals shorter than 0.75 of a
 * bit are half cells, two of them a 1 bit; longer ones are 0 bits. After at least 8 zeros a 1 bit
 * starts a packet of bytes, each followed by a 1 bit for another byte or a 0 bit for the end.
 */
public class RWaveParser {

	public interface Client {
		boolean processParsedData(byte[] data);
		void soundDetected();
	}

	private static final int THRESHOLD = 2000;

	private final Client _client;
	private int _samplingRate = 48000;
	private int _baud = 2400;
	private boolean _sdHigh = false;
	private boolean _sdLow = false;

	/**
	 * The state below carries over between parseWaveData calls, so a packet may span several
	 * buffers.
	 */
	private boolean _level = false;
	private boolean _burst = false;
	private long _sinceChange = 0;
	private boolean _half = false;
	private int _zeros = 0;
	private boolean _inPacket = false;
	private int _bitCount = 0;
	private int _byte = 0;
	private final ByteArrayOutputStream _packet = new ByteArrayOutputStream();
	private boolean _packetDetected = false;

	private boolean _logWave = false;
	private boolean _logText = false;
	private boolean _logging = false;
	private final List<short[]> _logged = new ArrayList<short[]>();
	private String _logFilePrefix;

	public RWaveParser(Client client) {
		_client = client;
	}

	public void setSamplingRate(int samplingRate) { _samplingRate = samplingRate; }
	public void setBaud(int baud) { _baud = baud; }

	/** A threshold set here is half the standard deviation of each buffer instead of the fixed one. */
	public void setSdThresholdResolve(boolean high, boolean low) {
		_sdHigh = high;
		_sdLow = low;
	}

	public void setLog(boolean wave, boolean text) {
		_logWave = wave;
		_logText = text;
	}

	public synchronized void logBegin() { _logging = true; }

	public synchronized void logClear() {
		_logged.clear();
		_logging = false;
	}

	public void setLogFilePrefix(String prefix) { _logFilePrefix = prefix; }

	public boolean isPacketDetected() { return _packetDetected; }

	public void purge() {
		_level = false;
		_burst = false;
		_sinceChange = 0;
		_zeros = 0;
		dropPacket();
		_packetDetected = false;
	}

	private void dropPacket() {
		_half = false;
		_inPacket = false;
	}

	public void parseWaveData(short[] data, int len) {
		// the log is saved on the caller's thread while the recording thread parses
		synchronized (this) {
			if (_logging && (_logWave || _logText)) {
				_logged.add(Arrays.copyOf(data, len));
			}
		}
		int high = THRESHOLD, low = THRESHOLD;
		if (_sdHigh || _sdLow) {
			double sum = 0, sq = 0;
			for (int i = 0; i < len; ++i) {
				sum += data[i];
				sq += (double) data[i] * data[i];
			}
			// Standard deviation is the root of the mean square minus the squared mean. Math.max
			// stops rounding from putting a negative under the root.
			final int half = (int) (Math.sqrt(Math.max(0, sq / len - (sum / len) * (sum / len))) / 2);
			high = _sdHigh ? half : high;
			low = _sdLow ? half : low;
		}
		final double spb = (double) _samplingRate / _baud;
		for (int i = 0; i < len; ++i) {
			// Hysteresis: a sample above high turns the level high and one below -low turns it
			// low; otherwise the level is unchanged. With 2000 both ways, a sample of 1500 keeps
			// the previous level.
			final boolean level = (data[i] > high) || (data[i] >= -low && _level);
			++_sinceChange;
			if (level != _level) {
				_level = level;
				if (!_burst) {
					// The first change after silence has no interval to measure, so it only starts
					// the burst.
					_burst = true;
					_zeros = 0;
					dropPacket();
					_packetDetected = false;
					_client.soundDetected();
				} else if (_sinceChange < 0.75 * spb) {
					// Under 0.75 of a bit (15 samples at 20 a bit) is a half cell of 10 samples,
					// and two in a row make a 1.
					_half = !_half;
					if (!_half) {
						bit(1);
					}
				} else {
					if (_half) {
						// a lone half cell
						_zeros = 0;
						dropPacket();
					}
					bit(0);
				}
				_sinceChange = 0;
			} else if (_burst && _sinceChange > 2 * spb) {
				// At 20 samples a bit, 41 samples without a change end the burst and drop an open
				// packet. isPacketDetected keeps its value until the next burst.
				_burst = false;
				dropPacket();
			}
		}
	}

	private void bit(int b) {
		if (!_inPacket) {
			if (0 == b) {
				++_zeros;
			} else {
				// A packet needs at least 8 lead-in zeros; a 1 after fewer only clears the count.
				if (_zeros >= 8) {
					_inPacket = true;
					_packetDetected = true;
					_bitCount = 0;
					_byte = 0;
					_packet.reset();
				}
				_zeros = 0;
			}
		} else if (_bitCount < 8) {
			// Data bits arrive least significant first.
			_byte |= b << _bitCount;
			if (8 == ++_bitCount) {
				_packet.write(_byte);
			}
		} else if (1 == b) {
			// another byte follows
			_bitCount = 0;
			_byte = 0;
		} else {
			// A 0 after the eighth data bit ends the packet.
			_inPacket = false;
			_client.processParsedData(_packet.toByteArray());
		}
	}

	/**
	 * Writes the kept samples to prefix.wav (RIFF, PCM 16-bit mono) and / or prefix.txt. Nothing is
	 * written when nothing is kept, so a log saved in the same second is not overwritten.
	 */
	public synchronized void saveLoggedData() {
		if (_logged.isEmpty()) {
			return;
		}
		int count = 0;
		for (short[] chunk : _logged) {
			count += chunk.length;
		}
		try {
			if (_logWave) {
				// For 16-bit mono the byte rate is 2 * rate and the block align is 2. 1000 samples
				// give a data size of 2000 and a RIFF size of 2036.
				final ByteBuffer wav = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
				wav.put("RIFF".getBytes()).putInt(36 + 2 * count).put("WAVEfmt ".getBytes())
						.putInt(16).putShort((short) 1).putShort((short) 1).putInt(_samplingRate)
						.putInt(2 * _samplingRate).putShort((short) 2).putShort((short) 16)
						.put("data".getBytes()).putInt(2 * count);
				for (short[] chunk : _logged) {
					for (short s : chunk) {
						wav.putShort(s);
					}
				}
				try (FileOutputStream out = new FileOutputStream(_logFilePrefix + ".wav")) {
					out.write(wav.array());
				}
			}
			if (_logText) {
				try (PrintWriter out = new PrintWriter(_logFilePrefix + ".txt")) {
					for (short[] chunk : _logged) {
						for (short s : chunk) {
							out.println(s);
						}
					}
				}
			}
		} catch (IOException e) {
			// Both files share this try, so a failed wave write also skips the text file.
			e.printStackTrace();
		}
	}
}
