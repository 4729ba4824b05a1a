/*
 * Feeds frames that a Player plays, captured back through a LoopbackReader, straight into
 * RWaveParser, with the test as the client that counts packets and sound bursts. Each wave holds
 * the 90-bit frame for FRAME followed by 100 silent samples. At 48 kHz that silence is more than
 * two 20-sample bits, so the burst ends.
 */
package com.zallatia.device.audiojack.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;

import jack.LoopbackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RWaveParserTest implements RWaveParser.Client {

	private static final byte[] FRAME = { 0x02, 0x5A, (byte) 0xC3, 0x03 };

	private final List<byte[]> _packets = new ArrayList<byte[]>();
	private int _sounds = 0;

	public boolean processParsedData(byte[] data) {
		_packets.add(data);
		return true;
	}

	public void soundDetected() {
		++_sounds;
	}

	/** The wave that a Player plays for FRAME, as the reader hears it, with silence after it. */
	private static short[] wave(int rate) {
		// A new loopback per call means pending() counts only this frame; reading 100 more samples
		// than are pending pads the tail with zeros, because an empty queue yields 0.
		final LoopbackReader reader = LoopbackReader.install(rate);
		final StructConfigParameters config = new StructConfigParameters();
		config.setFrequenceOutput(rate);
		final Player player = new Player(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY);
		player.setConfig(config);
		player.startPlayingCommand(FRAME);
		final short[] pcm = new short[reader.pending() + 100];
		reader.readInShortArray(pcm, 0, pcm.length, true);
		return pcm;
	}

	private RWaveParser parse(short[] pcm, int rate) {
		final RWaveParser parser = new RWaveParser(this);
		parser.setSamplingRate(rate);
		parser.parseWaveData(pcm, pcm.length);
		return parser;
	}

	@Test
	public void playedFrameDecodesAtWholeAndFractionalBitLengths() {
		// At 44100 Hz a bit is 18.375 samples, so Player rounds cell edges, and the parser must
		// still sort each interval against the 0.75-bit limit of about 13.8 samples.
		for (int rate : new int[] { 48000, 44100 }) {
			assertTrue(parse(wave(rate), rate).isPacketDetected());
		}
		assertEquals(2, _packets.size());
		assertArrayEquals(FRAME, _packets.get(0));
		assertArrayEquals(FRAME, _packets.get(1));
	}

	@Test
	public void packetSpansParseCallsAndSilenceEndsTheBurst() {
		final short[] pcm = wave(48000);
		// 700 samples are 35 bits, past the 16 lead-in bits and the first two bytes, so the packet
		// completes only in the second call, which shows that parser state carries over. Replaying
		// the whole wave starts a second burst, so soundDetected runs twice.
		final RWaveParser parser = parse(Arrays.copyOf(pcm, 700), 48000);
		assertTrue(_packets.isEmpty());
		final short[] rest = Arrays.copyOfRange(pcm, 700, pcm.length);
		parser.parseWaveData(rest, rest.length);
		parser.parseWaveData(pcm, pcm.length);
		assertEquals(2, _packets.size());
		assertArrayEquals(FRAME, _packets.get(0));
		assertEquals(2, _sounds);
	}

	@Test
	public void loneHalfCellOrShortLeadInGivesNoPacket() {
		final short[] pcm = wave(48000);
		// Cutting 10 of the 16 lead-in cells puts the start bit after too few zeros, so no packet
		// opens.
		parse(Arrays.copyOfRange(pcm, 10 * 20, pcm.length), 48000); // 6 lead-in zeros
		// the first data bit, a 0 bit in cell 17, changes level at mid-cell: a lone half cell
		for (int i = 17 * 20 + 10; i < 18 * 20; ++i) {
			pcm[i] = (short) -pcm[i];
		}
		// Negating the second half of cell 17 also removes the change at the start of cell 18, so
		// the half cell is followed by a full interval and the parser drops the packet.
		parse(pcm, 48000);
		assertTrue(_packets.isEmpty());
	}

	@Test
	public void quietWaveNeedsDeviationThresholds() {
		// Dividing by 10 caps samples at 1600, below the fixed threshold of 2000, so the default
		// parser sees no change. Deviation thresholds instead come to just under 800 here, and the
		// frame decodes.
		final short[] pcm = wave(48000);
		for (int i = 0; i < pcm.length; ++i) {
			pcm[i] /= 10;
		}
		parse(pcm, 48000);
		assertTrue(_packets.isEmpty());
		final RWaveParser parser = new RWaveParser(this);
		parser.setSdThresholdResolve(true, true);
		parser.parseWaveData(pcm, pcm.length);
		assertArrayEquals(FRAME, _packets.get(0));
	}
}
