/*
 * Holds one audio link setup as mutable primitive fields, defaulting to 48000 Hz each way and 2400
 * baud. Player, TonePlayer and Recorder copy its rates and baud into their own fields in
 * setConfig.
 */
package com.zallatia.device;

/** Audio link settings: sampling rates in Hz, baud rate, volume and headset options. */
public class StructConfigParameters implements Cloneable {

	private int _frequenceInput = 48000;
	private int _frequenceOutput = 48000;
	/**
	 * At 48000 Hz and 2400 baud, one bit lasts 48000 / 2400 = 20 samples in Player and
	 * RWaveParser.
	 */
	private int _baudRate = 2400;
	private short _volumeLevelAdjust = 0;
	private short _forceHeadsetPlug = 0;

	public int getFrequenceInput() { return _frequenceInput; }
	public void setFrequenceInput(int frequenceInput) { _frequenceInput = frequenceInput; }
	public int getFrequenceOutput() { return _frequenceOutput; }
	public void setFrequenceOutput(int frequenceOutput) { _frequenceOutput = frequenceOutput; }
	public int getBaudRate() { return _baudRate; }
	public void setBaudRate(int baudRate) { _baudRate = baudRate; }
	public short getVolumeLevelAdjust() { return _volumeLevelAdjust; }
	public void setVolumeLevelAdjust(short volumeLevelAdjust) { _volumeLevelAdjust = volumeLevelAdjust; }
	public short getForceHeadsetPlug() { return _forceHeadsetPlug; }
	public void setForceHeadsetPlug(short forceHeadsetPlug) { _forceHeadsetPlug = forceHeadsetPlug; }

	@Override
	public StructConfigParameters clone() {
		try {
			// super.clone copies all five primitive fields, so changing the copy never reaches the
			// original; the class implements Cloneable, so the catch cannot run.
			return (StructConfigParameters) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
