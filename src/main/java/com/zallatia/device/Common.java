package com.zallatia.device;

import android.content.Context;

import java.io.File;

public class Common {

	public static File getDir_externalOrSandbox(Context context) {
		File dir = context.getExternalFilesDir(null);
		// Falls back to internal storage when shared storage is unavailable.
		return (null != dir) ? dir : context.getFilesDir();
	}

	/** True when data starts with the bytes that the hex digits of pfx spell, e.g. "0602". */
	public static boolean bytesMatch(byte[] data, String pfx) {
		// An odd trailing digit is ignored, so "061" tests only the first byte, 0x06.
		final int n = pfx.length() / 2;
		if (null == data || data.length < n) {
			return false;
		}
		for (int i = 0; i < n; ++i) {
			if (data[i] != (byte) Integer.parseInt(pfx.substring(2 * i, 2 * i + 2), 16)) {
				return false;
			}
		}
		return true;
	}
}
