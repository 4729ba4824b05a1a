/*
 * Lists the reader models that IDT_Device.TaskExport reports to the I/O layer.
 */
package com.zallatia.device;

public class ReaderInfo {

	public enum DEVICE_TYPE {
		DEVICE_UNIPAY,
		DEVICE_UNIJACK,
		DEVICE_VP3300_AJ,
		DEVICE_UNIPAY_I_V;
	}
}
