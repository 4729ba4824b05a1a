/*
 * Drives audio-jack communication with a card reader. Commands are played out as audio, while a
 * background thread records microphone input, feeds it to an RWaveParser and collects the decoded
 * packets in a shared list. recordPlayDecode plays a command, then waits on mutexNotifyDataReady
 * until the record thread signals new packets, and passes the list to a ResponseProcessor until it
 * reports completion, the timeout passes or the caller cancels. The record thread sends two-byte
 * 'N' notification frames to the listeners instead of waking that waiter. setConfig must run
 * before recordPlayDecode or the record thread, since both throw IllegalStateException without a
 * configuration.
 */
package com.zallatia.device.audiojack.io;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class IOManager implements RWaveParser.Client {
	
	private static final String TAG = "SDK::IOMan";

	private final Context _context;
    protected final OnReceiverListener _umrMsg;
    private IDT_Device.TaskExport _taskExport;

	private final TonePlayer _tonePlayer;
	private Player _player;
	private final Recorder _recorder;
	private final RWaveParser _rWaveParser;
	private String _rWaveParserLogPrefix;

	private StructConfigParameters _cfg_config;
	private boolean _cfg_logging;

	/**
	 * Holds packets decoded by the parser. It stays null until a record thread starts, and each
	 * new record thread replaces it with a fresh synchronized list.
	 */
	private List<byte[]> _rpd_responseParseResults = null;
	/**
	 * Non-null only while recordPlayDecode runs, so soundDetected reaches a processor only during
	 * a call.
	 */
	private ResponseProcessor _rpd_responseProcessor;

    /**
     * When true, setConfig restarts the record thread after applying a new configuration.
     */
    boolean attached = false;
    /**
     * Static, so one extra ICC listener is shared by every IOManager instance.
     */
    public static OnReceiverListener emvListener;
    /**
     * Set by filterICCNotification on status 0x11 and consumed (reset) by the wait loop in
     * recordPlayDecode, which then ends as cancelled.
     */
    public boolean isForceTerminateTask = false;
	
	public IOManager(OnReceiverListener umrMsg, final Context context, IDT_Device.TaskExport taskExport) {
		if (context == null) {
			throw new NullPointerException();
		}
		_taskExport = taskExport;
		_context = context;
		_umrMsg = umrMsg;
		_tonePlayer = new TonePlayer();
		_player = new Player(taskExport.getReaderType());
		_recorder = new Recorder(context);
		_rWaveParser = new RWaveParser(this);
		_rWaveParser.setLog(false, false);
		// Log files are named by appending a timestamp to this prefix, and deleteLogs scans the
		// prefix's parent directory.
		_rWaveParserLogPrefix = Common.getDir_externalOrSandbox(context).getAbsolutePath() + "/IDT_Log_Wave";
		_cfg_config = null;
		_cfg_logging = false;
	}
	
	public void release() {
		_tonePlayer.release();
		_player.release();
		_recorder.release();
	}

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

	/**
	 * The tone player is released but not recreated here, and the stored configuration copy is
	 * reapplied to the new Player.
	 */
	public void resetPlayer() {
		_tonePlayer.release();
		_player.release();
		_player = new Player(_taskExport.getReaderType());
		if (null != _cfg_config) {
			_player.setConfig(_cfg_config);
		}
	}
	
	/**
	 * A null config only forgets the stored copy and leaves the components on their previous
	 * settings. Otherwise recording stops first, so the recorder and parser are not reconfigured
	 * under a running thread.
	 */
	public void setConfig(final StructConfigParameters config) {
		if (null == config) {
			_cfg_config = null;
			return;
		}
		stopRecordThread();
		_cfg_config = config.clone();
		_tonePlayer.setConfig(_cfg_config);
		_player.setConfig(config);
		_recorder.setConfig(config);
		_rWaveParser.setSamplingRate(config.getFrequenceInput());
		_rWaveParser.setBaud(config.getBaudRate());
		if (Build.MODEL.equalsIgnoreCase("samsung-sgh-i337")) {
			_rWaveParser.setSdThresholdResolve(true, false);
		}
		
		if (attached) {
			startRecordThread();
		}
	}
	
	public StructConfigParameters getConfigCopy() {
		if (null != _cfg_config) {
			return _cfg_config.clone();
		}
		return null;
	}
	
	public void setSaveLog( final boolean enable ) {
		_cfg_logging = enable;
		_rWaveParser.setLog(enable, false);
	}
	
	/**
	 * Returns how many matching files were found. The count rises whether or not delete succeeds,
	 * and a missing directory gives 0.
	 */
	public int deleteLogs() {
		final File logDir = new File(_rWaveParserLogPrefix).getParentFile();
		if (null == logDir || !logDir.isDirectory()) {
			return 0;
		}
		int deleted = 0;
		File[] logFiles = logDir.listFiles();
		for (int f = 0; null != logFiles && f < logFiles.length; ++f) {
			String filename = logFiles[f].getName();
			if (filename.endsWith(".wav") && filename.startsWith("IDT_Log_")) {
				logFiles[f].delete();
				++deleted;
			}
			if (filename.endsWith(".txt") && filename.startsWith("IDT_Log")) {
				logFiles[f].delete();
				++deleted;
			}
		}
		return deleted;
	}
	
	public void setDeviceMediaVolumeToMax() {
        // For the four reader types below, an unset (zero) adjustment becomes 2 steps under
        // maximum, while other readers keep it, so zero means full volume.
        short volumeAdjust = (null != _cfg_config) ? _cfg_config.getVolumeLevelAdjust() : 0;
        if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
        		_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK ||
        		_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
        		_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            volumeAdjust = volumeAdjust == 0 ? 2 : volumeAdjust;
            setDeviceMediaVolumeToMaxMinusArg(volumeAdjust);
            return;
        }
        setDeviceMediaVolumeToMaxMinusArg(volumeAdjust);
    }
	
	public void setDeviceMediaVolumeToMaxMinusArg(int stepsDown) {
		AudioManager audio = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		// Negative steps count as 0; for example, a maximum of 15 with 2 steps down gives 13. The
		// volume is set only if it differs.
		final int vol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ( stepsDown > 0 ? stepsDown : 0 );
		if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != vol) {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		}
	}

	public TonePlayer getTonePlayer() {
		return _tonePlayer;
	}
	
	public RPDResult recordPlayDecode(byte[] playData, final double timeout_sec, final ICancel isCanceled, final ResponseProcessor processor, boolean bHelperTone, boolean bInstantRecording, boolean bPlayData) {
		boolean cancelled = false, timedout = false, exception = false;
		if (null == _cfg_config) {
			throw new IllegalStateException("not configured");
		}

		// A call that is already cancelled skips playback and waiting entirely and returns
		// CANCELED.
		if ( !isCanceled.isCanceled() )  // if have not canceled
		{
		try {
			_rWaveParser.logClear();
			_rWaveParser.logBegin();
			
			// Without a helper tone, recording starts before playback. With one, it starts only
			// after the command has begun playing, at the second check below.
			if (!isRecording() && !bHelperTone){
				stopRecordThread();
				startRecordThread();
			}

			if ( playData != null ) {
                /* wake up headset */
                if (_cfg_config.getForceHeadsetPlug() == 1 ) {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {}
                }

				if (bPlayData) {
					_player.startPlayingCommand(playData);
				}
				setDeviceMediaVolumeToMax();

				if (!isRecording() && bHelperTone) {
					stopRecordThread();
					startRecordThread();
				}
			}

			// Published before waiting so that soundDetected, called from the parser, can reach
			// this processor.
			_rpd_responseProcessor = processor;

			if( isCanceled.isCanceled() ){
				cancelled = true;
			}

                // For example, a timeout_sec of 2.5 gives 2500 ms. Each wait may last that long,
                // and the elapsed time since t0 decides the timeout.
                final long timeout_ms = (long)(timeout_sec * 1000d);
                final long t0 = System.currentTimeMillis();
                boolean retry = false;
                do {
                    if (null != mutexNotifyDataReady) {
                        synchronized (mutexNotifyDataReady) {
                            try {
                                mutexNotifyDataReady.wait(timeout_ms);
                                // Set by the record thread on ICC status 0x11, which then wakes
                                // this wait; the flag is reset here so the next call starts clean.
                                if (isForceTerminateTask) {
                                    isForceTerminateTask = false;
                                    cancelled = true;
                                    break;
                                }
                                if ( isCanceled.isCanceled() ){
                                    cancelled = true;
                                    break;
                                }
                            } catch (InterruptedException e) {}
                        }
                    } else {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {}
                    }

                    // A timeout ends the loop, but the processor still gets one last look at the
                    // packets. The status stays TIMEDOUT even if the processor then completes.
                    if (System.currentTimeMillis() - t0 >= timeout_ms ){
                        timedout = true;
                        retry = true;
                    }
                    synchronized ( _rpd_responseParseResults ){
                        if ( !_rpd_responseParseResults.isEmpty() ){
                            // The processor returns true once the response is complete, which ends
                            // the loop.
                            retry |= processor.processResponse( _rpd_responseParseResults );
                        }
                    }
                } while ( !retry );
	
		} catch (Exception e) {
			exception = true;
		} finally {

			if (bPlayData) {
				_player.stopCommand();
			}
			// On timeout with logging enabled, the recorded wave is saved under a timestamped
			// name, for example the prefix followed by 03.14_09-26-53.
			if (_cfg_logging && timedout) {
				String name = _rWaveParserLogPrefix + (new SimpleDateFormat("MM.dd_HH-mm-ss", Locale.US)).format(new java.util.Date());
				_rWaveParser.setLogFilePrefix(name);
				_rWaveParser.saveLoggedData();
				_rWaveParser.logClear();
			}
		}
		} else {
			cancelled = true;
		}
		
		RPDResult result = new RPDResult();
		result.packetDetected = _rWaveParser.isPacketDetected();
		result.data = null;
		// The order of checks gives cancellation precedence over timeout, and timeout over
		// failure. Only PARSED hands out the shared packet list, which is the same object the
		// record thread keeps filling.
		if (cancelled) {
			result.status = RPDStatus.CANCELED;
		} else if (timedout) {
			result.status = RPDStatus.TIMEDOUT;
		} else if (exception || _rpd_responseParseResults.isEmpty()) {
			result.status = RPDStatus.FAILED;
		} else {
			result.status = RPDStatus.PARSED;
			result.packetDetected = true;
			result.data = _rpd_responseParseResults;
		}
		_rpd_responseProcessor = null;
		return result;
	}

    /**
     * The record thread notifies on this object when packets that are not ICC notifications
     * arrive, and recordPlayDecode waits on it.
     */
    private Object mutexNotifyDataReady = new Object();

    public void notifyIoManager(){
        if(null != mutexNotifyDataReady)
        {
            synchronized (mutexNotifyDataReady) {
                mutexNotifyDataReady.notifyAll();
            }
        }
    }

    /**
     * After signalling new data, the record thread waits up to 300 ms on this object, so
     * notifyTaskFinished lets it resume sooner.
     */
    private Object mutexNotifyTaskFinished = new Object();

    /**
     * Clears the shared packet list before waking the record thread, so the next signal carries
     * only new packets.
     */
    public void notifyTaskFinished()
    {
		if(null != _rpd_responseParseResults) {
			_rpd_responseParseResults.clear();
		}

		if(null != mutexNotifyTaskFinished)
		{
			synchronized (mutexNotifyTaskFinished) {
				mutexNotifyTaskFinished.notifyAll();
			}
		}
    }
	
	@Override
	public boolean processParsedData(byte[] data) {
		_rpd_responseParseResults.add(data);
        return true;
	}

	public static void setEMVListener(OnReceiverListener emvListener){
		IOManager.emvListener = emvListener;
	}

	@Override
	public void soundDetected() {
		if (null != _rpd_responseProcessor) {
			_rpd_responseProcessor.processSound();
		}
	}

	/**
	 * Called while the caller holds mutexNotifyDataReady, which the notifyAll for status 0x11
	 * needs. It iterates over a copy because a matched frame clears the shared list.
	 */
	private boolean filterICCNotification(List<byte[]> parsedData ) {

        boolean ret = false;

        for( byte[] data : new ArrayList<byte[]>(parsedData) ) {

            // framed by STX (0x02) ... ETX (0x03)
            if ( data.length < 2 ||
                    0x02 != data[0] ||
                    0x03 != data[data.length-1] ) {
                continue;
            }

            // Frames of six bytes or fewer cannot hold the length header plus a payload.
            if ( data.length <= 6 ) {
                continue;
            }

            // The length is little-endian: data[1] is the low byte and data[2] the high byte.
            final int size = ( ( data[2] & 0xff ) << 8 ) | ( data[1] & 0xff );

            // The frame must be exactly payload length plus 6 bytes, so the two-byte payload
            // required next means an 8-byte frame.
            if ( data.length != size + 6 ) {
                continue;
            }

            if (size != 2) {
                continue;
            }

            if( 'N' != data[3] ) {
                continue;
            }

            byte status = data[4];

            switch (status) {
                case 0x00:
                    _umrMsg.ICCNotifyInfo(data, "ICC Card Not Seated.");
                    if( null != emvListener ) {
                        emvListener.ICCNotifyInfo(data, "ICC Card Not Seated.");
                    }
                    break;
                case 0x01:
                    _umrMsg.ICCNotifyInfo(data, "ICC Card Seated.");
                    if( null != emvListener ) {
                        emvListener.ICCNotifyInfo(data, "ICC Card Seated.");
                    }
                    break;
                case 0x10:
                    _umrMsg.ICCNotifyInfo(data, "ICC Card Not Seated and Power off ICC.");
                    if( null != emvListener ) {
                        emvListener.ICCNotifyInfo(data, "ICC Card Not Seated and Power off ICC.");
                    }
                    break;
                case 0x11:
                    // Flags the pending recordPlayDecode to end as cancelled and wakes it at once.
                    isForceTerminateTask = true;
                    mutexNotifyDataReady.notifyAll();
                    _umrMsg.ICCNotifyInfo(data, "ICC Card Seated and Disable Swipe MSR Card");
                    if( null != emvListener ) {
                        emvListener.ICCNotifyInfo(data, "ICC Card Seated and Disable Swipe MSR Card");
                    }
                    break;
                case 0x20:
                    _umrMsg.msgBatteryLow();
                    break;
                default:
                    _umrMsg.ICCNotifyInfo(data, "ICC Card Seated status changed.");
                    if( null != emvListener ) {
                        emvListener.ICCNotifyInfo(data, "ICC Card Seated status changed.");
                    }
                    break;
            }

            // Dropping everything collected keeps notification frames, and anything decoded with
            // them, away from the response processor.
            _rpd_responseParseResults.clear();

            ret = true;

        }

        return ret;
    }
	
	/**
	 * Runs until isRecording turns false, the poll is interrupted, or an empty poll arrives once 4
	 * s have passed since the thread started. On every exit the recorder is stopped and released
	 * and isRecording is cleared.
	 */
	class RecordRunnable extends Thread {
		@Override
		public void run() {

			setName("Decode Background");

			try {
			if ( null == _cfg_config ) {
				throw new IllegalStateException("not configured");
			}

			_recorder.setConfig(_cfg_config);
			// The recorder must be started before its queue is taken, and the parser is purged so
			// no leftover samples from an earlier run are decoded.
			_recorder.start();
			final BlockingQueue<short[]> recorderDataQueue = _recorder.getDataQueue();
			
			_rWaveParser.purge();
			_rpd_responseParseResults = Collections.synchronizedList(new ArrayList<byte[]>());
			long t0 = System.currentTimeMillis();

			while (isRecording) {
				// The inner loop handles at most one buffer and then breaks. The outer loop
				// repeats it while recording continues.
				int nothingReceivedCount = 0;
				while (isRecording) {

					short[] buf = null;
					try {
						buf = recorderDataQueue.poll(250, TimeUnit.MILLISECONDS);

						if (null == buf) {
							++nothingReceivedCount;
						}
						else {
							nothingReceivedCount = 0;
						}
						// t0 is set once per thread, so after the first 4 s any 250 ms poll that
						// returns nothing ends the thread. recordPlayDecode restarts it when it
						// finds recording stopped.
						if (nothingReceivedCount > 0 && System.currentTimeMillis() - t0 >= 4000) {
							return;
						}
					} catch (InterruptedException e) {
						return;
					}

					if ( null != buf || !isRecording ) {
						
						if( isRecording && null != buf ){
							_rWaveParser.parseWaveData(buf, buf.length);
							
							if ( !_rpd_responseParseResults.isEmpty()){
                                boolean bSendNotify = true;

                                if( null != mutexNotifyDataReady ) {
                                    synchronized (mutexNotifyDataReady) {
                                        // When a notification frame was consumed, no waiter is
                                        // woken and the thread does not pause.
                                        if (filterICCNotification(_rpd_responseParseResults)) {
                                            bSendNotify = false;
                                        } else {

                                            if (_cfg_logging) {
                                                String name = _rWaveParserLogPrefix + (new SimpleDateFormat("MM.dd_HH-mm-ss", Locale.US)).format(new java.util.Date());
                                                _rWaveParser.setLogFilePrefix(name);
                                                _rWaveParser.saveLoggedData();
                                                _rWaveParser.logClear();
                                            }

                                            mutexNotifyDataReady.notifyAll();
                                        }
                                    }
                                } else {
                                    bSendNotify = false;
                                }

                                if( bSendNotify ) {
                                    // After waking the waiter, the thread pauses up to 300 ms so
                                    // the response can be handled before more audio is decoded.
                                    Thread.sleep(10);
                                    if(null != mutexNotifyTaskFinished) {
                                        synchronized(mutexNotifyTaskFinished) {
                                            try {
                                                mutexNotifyTaskFinished.wait(300);
                                            } catch (InterruptedException e) {}
                                        }
                                    }else {
                                        try {
                                            Thread.sleep(30);
                                        } catch (InterruptedException e) {}
                                    }
                                }
							}

						}
						break;
					}
				}

				if ( isRecording ) {
					continue;
				}

				break;
			}

		}catch(Exception e)
			{
				e.printStackTrace();
			}finally {
				_recorder.stop();
				_recorder.release();
				isRecording = false;
			}
		}
	}

	public boolean isRecording() { return isRecording; }
	RecordRunnable recordRunnable = null;
	/**
	 * Volatile because the record thread reads this flag while other threads clear it to stop it.
	 */
	volatile boolean isRecording = false;

	/**
	 * Any running thread is stopped first, so at most one record thread is started from here at a
	 * time.
	 */
	public void startRecordThread() {
		if( isRecording )
			stopRecordThread();

		isRecording = true;
		recordRunnable = new RecordRunnable();
		recordRunnable.start();
	}

	/**
	 * Clearing the flag lets the record loop exit at its next check. The join is retried until the
	 * thread is no longer alive, because interruptions are swallowed.
	 */
	public void stopRecordThread() {
    	if( isRecording ) {
    		isRecording = false;
    		try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

    		if ( null != recordRunnable ) {
				boolean retry = true;
				while( retry ) {
					retry = recordRunnable.isAlive();
					try {
						recordRunnable.join();
					} catch( InterruptedException e ) {}
				}
				recordRunnable = null;
			}
    	}
    }



	public enum RPDStatus {
		PARSED,
		TIMEDOUT,
		CANCELED,
		FAILED;
	}
	
	/**
	 * data and lastMatch are filled only for PARSED results, and packetDetected reports what the
	 * parser saw even on failure.
	 */
	public static class RPDResult {
		public RPDStatus status;
		public boolean packetDetected;
		public List<byte[]> data;
		public byte[] lastMatch;
		public boolean isParsed() { return (status == RPDStatus.PARSED); }
		public boolean isTimedOut() { return (status == RPDStatus.TIMEDOUT); }
		public boolean isCanceledOrFailed() { return (status == RPDStatus.CANCELED) || (status == RPDStatus.FAILED); }

		/**
		 * Throws when the result carries no packets (every status except PARSED). On a match, the
		 * matching packet is kept in lastMatch.
		 */
		public boolean matches(String pfx) {
			if (null == data) {
				throw new RuntimeException("no parsed data");
			}
			for (byte[] d : data) {
				if (Common.bytesMatch(d, pfx)) {
					lastMatch = d;
					return true;
				}
			}
			return false;
		}
		/**
		 * Needs exact byte equality with a whole packet, not a prefix match.
		 */
		public boolean matches(byte[] pfx) {
			if (null == data) {
				throw new RuntimeException("no parsed data");
			}
			for (byte[] d : data) {
				if (Arrays.equals(d, pfx)) {
					lastMatch = d;
					return true;
				}
			}
			return false;
		}
	}
	
	public interface ICancel {
		boolean isCanceled();
	}
	/**
	 * processResponse may be called many times with the growing packet list, and processSound is
	 * called whenever the parser detects sound during the call.
	 */
	public interface ResponseProcessor {
		boolean processResponse(List<byte[]> respBuffer); // return isResponseComplete
		void processSound();
	}
}
