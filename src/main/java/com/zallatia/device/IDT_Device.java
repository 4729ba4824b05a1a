package com.zallatia.device;

public class IDT_Device {

	/** Hands the type of the attached reader to the I/O layer. */
	public interface TaskExport {
		/**
		 * It has one abstract method, so a lambda can supply the type, as the tests do.
		 */
		ReaderInfo.DEVICE_TYPE getReaderType();
	}
}
