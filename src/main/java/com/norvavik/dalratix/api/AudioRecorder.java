/*
 * Records 16-bit microphone audio on a background thread and passes each buffer to a listener.
 * start picks the first sample rate that gives an initialized AudioRecord, then starts the thread
 * that executes run. stop clears the volatile running flag, joins that thread and releases the
 * recorder. After a successful startRecording, the listener gets onRecordingStarted, then any
 * number of onRecordingDataCaptured calls, then onRecordingEnded, all on the capture thread.
 */
package com.norvavik.dalratix.api;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;

import com.norvavik.utils.Log;

public class AudioRecorder implements Runnable
{
	/**
	 * Shared by all instances; it sets the input channel layout, and getChannels reports 2 only
	 * for stereo.
	 */
	public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	
	private int mCurrentRate;
	private volatile boolean mRunning;
	private short[] mBuffer;
	private AudioRecord mRecord = null;
	private Thread mThread = null;
	private OnAudioRecorderListener mOnAudioRecorderListener;
	
	public int getChannels()
	{
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}
	
	public int getSampleRate()
	{
		return mCurrentRate;
	}
	
	public boolean isRecording()
	{
		return mRunning;
	}
	
	public static interface OnAudioRecorderListener
	{
		void onRecordingDataCaptured(short[] samples, int count);
		void onRecordingEnded();
		void onRecordingStarted();
	}
	
	@Override
	public void run()
	{
		try {
			mRecord.startRecording();
			// wait till recording has started
			while (mRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && mRunning)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			
		} catch (IllegalStateException e) {
			mRunning = false;
			return;
		}
		
		// run the capture loop at urgent audio priority
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		mOnAudioRecorderListener.onRecordingStarted();
		
		while (mRunning)
		{
			// The same array is refilled on every pass, so the listener must use the samples
			// before it returns.
			int read = mRecord.read(mBuffer, 0, mBuffer.length);
			
			if (read < 0)
			{
				mRunning = false;
				Log.d("-- mRecord.read: ", read);
				break;
			}
			mOnAudioRecorderListener.onRecordingDataCaptured(mBuffer, read);
		}
		
		mOnAudioRecorderListener.onRecordingEnded();
		mRunning = false;
		mRecord.stop();
	}

	public boolean start(OnAudioRecorderListener listener)
	{
		mOnAudioRecorderListener = listener;
		
		if (mRecord != null)
		{
			mRecord.release();
			mRecord = null;
		}
		
		// Rates are tried in order: if 44100 reports an error size or fails to initialize, 48000
		// is tried next, and so on.
		int samplerates[] = new int[] { 44100, 48000, 22050, 16000, 11025 };
		for (int rate : samplerates)
		{
			try {
				int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE)
					continue;
				// The minimum size is raised to at least 1024 and also sets the length of the
				// short buffer read on each pass.
				bufferSize = Math.max(bufferSize, 1024);
				mRecord = new AudioRecord(AudioSource.MIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				if (mRecord.getState() == AudioRecord.STATE_INITIALIZED)
				{
					mCurrentRate = rate;
					mBuffer = new short[bufferSize];
					// Set before the thread starts, so a stop() before run() or during its wait
					// loop also ends it.
					mRunning = true;
					mThread = new Thread(this, "AudioRecorder");
					mThread.start();
					return true;
				}
				// A recorder that failed to initialize is released and dropped, so mRecord stays
				// null when no rate works.
				mRecord.release();
				mRecord = null;
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		
		return false;
	}
	
	public void stop()
	{
		// Without a recorder there is no capture thread to join.
		if (mRecord == null) return;
		mRunning = false;
		try {
			if (mThread != null) mThread.join();
			mRecord.release();
			mRecord = null;
			mBuffer = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
