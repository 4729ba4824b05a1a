package com.zallatia.device;

/** Receives the reader's own notifications. */
public interface OnReceiverListener {
	/**
	 * IOManagerTest expects "ICC Card Seated." for status byte 0x01.
	 */
	void ICCNotifyInfo(byte[] notification, String message);
	void msgBatteryLow();
}
