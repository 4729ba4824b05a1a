/*
 * Runs IOManager end to end on Robolectric with a LoopbackReader that echoes each played sample
 * onto the microphone. Each command therefore comes back as its own reply, and a reader frame is
 * injected by playing it through a separate Player. The test object is itself the listener and
 * response processor: it records notifications and battery warnings, and it decides completeness
 * from _complete and _packets. later fires playback or cancellation from another thread while the
 * test thread blocks in recordPlayDecode. tearDown clears the static EMV listener so that it does
 * not leak into the next test.
 */
package com.zallatia.device.audiojack.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.zallatia.device.Common;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.io.IOManager.RPDResult;
import com.zallatia.device.audiojack.io.IOManager.RPDStatus;

import jack.LoopbackReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Each use of IOManager through the real players, recorder and parser, with the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class IOManagerTest implements OnReceiverListener, IOManager.ResponseProcessor {

	private static final byte[] COMMAND = { 0x06, 0x02, 0x10 };

	/**
	 * A copy-on-write list lets the test thread read messages while another thread adds them.
	 */
	private final List<String> _notes = new CopyOnWriteArrayList<String>();
	private volatile byte[] _notification;
	private volatile int _batteryLow = 0;
	/**
	 * With _complete false, processResponse never reports a full response, which is how
	 * exchangeOutcomes forces TIMEDOUT; _packets is the packet count a response needs.
	 */
	private boolean _complete = true;
	private int _packets = 1;
	private Context _context;
	private LoopbackReader _reader;
	private IOManager _io;

	public void ICCNotifyInfo(byte[] notification, String message) {
		_notification = notification;
		_notes.add(message);
	}

	public void msgBatteryLow() { ++_batteryLow; }
	public boolean processResponse(List<byte[]> respBuffer) {
		// slow when the response takes more than one packet: 500 ms a packet
		for (byte[] packet : respBuffer) {
			try {
				Thread.sleep(_packets > 1 ? 500 : 0);
			} catch (InterruptedException e) {}
		}
		// For example, with _packets = 2 a buffer holding one packet gives false, and a second
		// packet gives true if _complete holds.
		return _complete && respBuffer.size() >= _packets;
	}
	public void processSound() {}

	@Before
	public void setUp() {
		// A fresh loopback per test starts with no samples; helperToneGoesBeforeTheCommand reads
		// its pending count.
		_reader = LoopbackReader.install(48000);
		_context = RuntimeEnvironment.getApplication();
		_io = new IOManager(this, _context, () -> ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY);
	}

	@After
	public void tearDown() {
		_io.stopRecordThread();
		IOManager.setEMVListener(null);
	}

	private void attach(StructConfigParameters config) {
		_io.setAttached(true);
		_io.setConfig(config);
	}

	private RPDResult exchange(byte[] command, IOManager.ICancel cancel) {
		return _io.recordPlayDecode(command, 1, cancel, this, false, false, null != command);
	}

	/** Runs the action on another thread after 200 ms, while the test waits in an exchange. */
	private void later(Runnable action) {
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
			action.run();
		}).start();
	}

	/**
	 * Wraps one status byte in a fixed notification frame; the tests expect status 0x01 to give
	 * "ICC Card Seated."
	 */
	private static byte[] notification(int status) {
		return new byte[] { 0x02, 0x02, 0x00, 'N', (byte) status, 0x00, 0x00, 0x03 };
	}

	@Test
	public void configure() throws Exception {
		final StructConfigParameters config = new StructConfigParameters();
		config.setBaudRate(1200);
		_io.setConfig(config);
		assertFalse(_io.isRecording());
		attach(config);
		Thread.sleep(300);
		assertTrue(_io.isRecording());
		config.setBaudRate(2400);
		final StructConfigParameters copy = _io.getConfigCopy();
		assertEquals(1200, copy.getBaudRate());
		copy.setBaudRate(9600);
		assertEquals(1200, _io.getConfigCopy().getBaudRate());
		_io.setConfig(null);
		assertNull(_io.getConfigCopy());
		assertTrue(_io.isRecording());
	}

	@Test
	public void exchangeReturnsTheReplyUntilTheTaskFinishes() {
		attach(new StructConfigParameters());
		RPDResult result = exchange(COMMAND, () -> false);
		assertEquals(RPDStatus.PARSED, result.status);
		assertTrue(result.matches("0602"));
		assertFalse(result.matches("0603"));
		assertTrue(result.matches(COMMAND));
		assertArrayEquals(COMMAND, result.lastMatch);
		// The test expects this call to empty the data list of the result already returned.
		_io.notifyTaskFinished();
		assertTrue(result.data.isEmpty());
		final byte[] second = { 0x02, 0x52, 0x22, 0x03 };
		result = exchange(second, () -> false);
		assertEquals(RPDStatus.PARSED, result.status);
		// Exactly one packet here shows that the first reply does not carry over.
		assertEquals(1, result.data.size());
		assertTrue(result.matches(second));

		// the second packet comes in while the processor still reads the first
		_io.notifyTaskFinished();
		_packets = 2;
		final Player reader = new Player(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY);
		later(() -> {
			// Each startPlayingCommand writes its whole frame to a track, and the loopback hears
			// the samples as they are written, so both frames arrive even though the second call
			// stops the first track.
			reader.startPlayingCommand(COMMAND);
			reader.startPlayingCommand(second);
		});
		// Nothing is sent; the two packets come from the Player 200 ms later, and with _packets =
		// 2 the result must hold both.
		result = _io.recordPlayDecode(null, 5, () -> false, this, false, false, false);
		assertEquals(RPDStatus.PARSED, result.status);
		assertEquals(2, result.data.size());
	}

	@Test
	public void exchangeOutcomes() {
		// Exchanging before setAttached is expected to throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> exchange(COMMAND, () -> false));
		// not attached, so nothing records and no result list exists yet
		_io.setConfig(new StructConfigParameters());
		// notifyIoManager 200 ms later wakes the listening exchange, which the test expects to end
		// FAILED.
		later(_io::notifyIoManager);
		assertEquals(RPDStatus.FAILED, _io.recordPlayDecode(null, 5, () -> false, this, true, false, false).status);

		attach(new StructConfigParameters());
		assertEquals(RPDStatus.CANCELED, exchange(COMMAND, () -> true).status);
		_complete = false;
		// The echoed packet never satisfies processResponse, so the exchange is expected to report
		// TIMEDOUT; notifyTaskFinished then clears it.
		assertEquals(RPDStatus.TIMEDOUT, exchange(COMMAND, () -> false).status);
		_io.notifyTaskFinished();
		final AtomicBoolean canceled = new AtomicBoolean(false);
		// The flag is set before notifyIoManager, so the woken exchange sees the cancel and
		// reports CANCELED instead of waiting out the 5.
		later(() -> {
			canceled.set(true);
			_io.notifyIoManager();
		});
		assertEquals(RPDStatus.CANCELED, _io.recordPlayDecode(null, 5, canceled::get, this, false, false, false).status);
	}

	@Test
	public void notificationsReachListenersAndRecordingGoesOn() {
		attach(new StructConfigParameters());
		final IOManagerTest emv = new IOManagerTest();
		IOManager.setEMVListener(emv);
		final Player reader = new Player(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY);
		later(() -> {
			reader.startPlayingCommand(notification(0x01));
			reader.startPlayingCommand(COMMAND);
		});
		final RPDResult result = exchange(null, () -> false);
		assertEquals(List.of("ICC Card Seated."), _notes);
		assertEquals(List.of("ICC Card Seated."), emv._notes);
		assertArrayEquals(notification(0x01), emv._notification);
		assertTrue(_io.isRecording());
		assertEquals(RPDStatus.PARSED, result.status);
		assertEquals(1, result.data.size());
		assertTrue(result.matches(COMMAND));
		_io.notifyTaskFinished();

		later(() -> {
			reader.startPlayingCommand(notification(0x20));
			reader.startPlayingCommand(notification(0x11));
		});
		// The test expects status 0x20 to call msgBatteryLow once and status 0x11 to end a
		// listening exchange with CANCELED.
		assertEquals(RPDStatus.CANCELED, _io.recordPlayDecode(null, 5, () -> false, this, false, false, false).status);
		assertEquals(1, _batteryLow);
	}

	@Test
	public void recordThreadRunsUntilStopped() throws Exception {
		_io.setConfig(new StructConfigParameters());
		// Recording can start without attaching, and stopRecordThread is expected to clear
		// isRecording before it returns.
		_io.startRecordThread();
		Thread.sleep(300);
		assertTrue(_io.isRecording());
		_io.stopRecordThread();
		assertFalse(_io.isRecording());
	}

	@Test
	public void timedOutExchangeLeavesAWaveLog() throws Exception {
		attach(new StructConfigParameters());
		// deleteLogs returns the number of files removed, so 0 shows the directory is empty before
		// the exchange.
		assertEquals(0, _io.deleteLogs());
		_io.setSaveLog(true);
		assertEquals(RPDStatus.TIMEDOUT, exchange(null, () -> false).status);
		final File[] logs = Common.getDir_externalOrSandbox(_context).listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches("IDT_Log_Wave.*\\.wav"));
		final byte[] wav = Files.readAllBytes(logs[0].toPath());
		assertEquals("RIFF", new String(wav, 0, 4));
		// Bytes 40 to 43 hold the data chunk size, which must equal the file length minus the
		// 44-byte header that saveLoggedData writes.
		assertEquals(wav.length - 44, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
		// More than 48000 bytes means more than 24000 samples, half a second at 48 kHz.
		assertTrue(wav.length > 48000);
		assertEquals(1, _io.deleteLogs());
		assertEquals(0, logs[0].getParentFile().listFiles().length);
	}

	@Test
	public void volumeStaysBelowTheMaximumByTheAdjustment() {
		final AudioManager audio = _context.getSystemService(AudioManager.class);
		final int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With no config set, the volume is expected 2 below the stream maximum. An adjustment of
		// 3 gives 3 below, and an argument of -4 gives exactly the maximum.
		_io.setDeviceMediaVolumeToMax();
		assertEquals(max - 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		final StructConfigParameters config = new StructConfigParameters();
		config.setVolumeLevelAdjust((short) 3);
		_io.setConfig(config);
		_io.setDeviceMediaVolumeToMax();
		assertEquals(max - 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		_io.setDeviceMediaVolumeToMaxMinusArg(-4);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void helperToneGoesBeforeTheCommand() {
		_io.setConfig(new StructConfigParameters());
		_io.getTonePlayer().play();
		// The tone is written before any exchange, so the loopback already holds samples that the
		// exchange must get past to decode the echoed command.
		assertTrue(_reader.pending() > 0);
		final RPDResult result = _io.recordPlayDecode(COMMAND, 1, () -> false, this, true, false, true);
		assertEquals(RPDStatus.PARSED, result.status);
		assertTrue(result.matches(COMMAND));
	}

	@Test
	public void resetPlayerKeepsTheConfigAndReleaseAllowsARestart() {
		final StructConfigParameters config = new StructConfigParameters();
		config.setBaudRate(1200);
		attach(config);
		// After resetPlayer the 1200-baud config must still apply, since the echoed command has to
		// decode at that rate.
		_io.resetPlayer();
		assertEquals(RPDStatus.PARSED, exchange(COMMAND, () -> false).status);
		_io.notifyTaskFinished();
		_io.stopRecordThread();
		_io.release();
		// After stopRecordThread and release, the next exchange is expected to start recording
		// again and succeed without reattaching.
		assertEquals(RPDStatus.PARSED, exchange(COMMAND, () -> false).status);
	}
}
