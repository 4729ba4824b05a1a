/*
 * Drives IOManager the way a caller would, against a LoopbackReader that plays every written
 * sample back on the microphone. It installs the loopback, attaches and configures the manager,
 * sends two commands and prints each echoed reply. It then plays a reader notification meant for
 * the listener through a separate Player. Last, it runs an exchange whose cancel check is already
 * true. notifyTaskFinished runs after each exchange, before the next one starts, and
 * stopRecordThread comes before release.
 */
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.Player;

import jack.LoopbackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The caller's part: configure the link, exchange commands, hear a notification, cancel. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeExample {

	/**
	 * Renders each byte as two uppercase hex digits; for example, {0x06, 0x02} gives "0602".
	 */
	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	@Test
	public void run() throws Exception {
		LoopbackReader.install(48000);
		OnReceiverListener listener = new OnReceiverListener() {
			public void ICCNotifyInfo(byte[] notification, String message) {
				System.out.println("notification " + hex(notification) + ": " + message);
			}
			public void msgBatteryLow() {
				System.out.println("battery low");
			}
		};
		IOManager io = new IOManager(listener, RuntimeEnvironment.getApplication(), () -> ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY);
		io.setAttached(true);
		io.setConfig(new StructConfigParameters());
		IOManager.ResponseProcessor processor = new IOManager.ResponseProcessor() {
			public boolean processResponse(List<byte[]> respBuffer) { return true; }
			public void processSound() {}
		};

		// the stand-in reader answers each command with the command itself
		for (byte[] command : new byte[][] { { 0x02, 0x52, 0x22, 0x03 }, { 0x06, 0x02, 0x10 } }) {
			IOManager.RPDResult result = io.recordPlayDecode(command, 2, () -> false, processor, false, false, true);
			// data.get(0) is the first packet parsed, so the loopback should make the sent and
			// received hex agree.
			System.out.println("sent " + hex(command) + ": " + result.status + " " + hex(result.data.get(0)));
			// IOManagerTest expects this call to empty the data list of the result just printed,
			// so replies must be read before it.
			io.notifyTaskFinished();
		}

		// the reader tells of a seated card
		new Player(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY).startPlayingCommand(new byte[] { 0x02, 0x02, 0x00, 'N', 0x01, 0x00, 0x00, 0x03 });
		// The wait lets the real-time loopback hand the frame back. That frame is 16+8*9+2 = 90
		// bits at 20 samples each, which is 1800 samples, or 37.5 ms at 48 kHz.
		Thread.sleep(1000);

		// With the cancel check true from the start, IOManagerTest expects the status CANCELED.
		IOManager.RPDResult result = io.recordPlayDecode(new byte[] { 0x02 }, 2, () -> true, processor, false, false, true);
		System.out.println("cancelled exchange: " + result.status);
		io.stopRecordThread();
		io.release();
	}
}
