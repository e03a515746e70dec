/*
 * Operations that screens call to drive the app without depending on its implementation: opening
 * screens and dialogs, starting and stopping playback and recording, managing samples and tracks,
 * and loading, saving or sharing songs. Sample and pattern operations name their target by integer
 * track, pattern and slot indexes. The interface sets no call order; implementations define
 * threading and the meaning of values such as the save format.
 */
package com.norvavik.dalratix.api;

import com.norvavik.dalratix.Store;

public interface AppController
{
	public abstract void addSample(String file, int track, int pattern, int slot);
	public abstract void bindSample(int sample, int track, int slot);
	public abstract void cancelRecorder();
	public abstract void createTrack();
	public abstract void deleteSample(int id);
	public abstract void enableRecording(boolean enable);
	public abstract void extractZip(String filename);
	public abstract String getCurrentPath();
	public abstract Store getStore();
	public abstract String getTrackTitle();
	public abstract boolean isPlaying();
	public abstract void loadTrack(String filename);
	public abstract void openFeedback();
	public abstract void openFileList(int track, int pattern, int slot);
	public abstract void openPattern(int trackId);
	public abstract void openPatternFx(int trackId);
	public abstract void openPitch(int track, int pattern);
	public abstract void openRecorder();
	public abstract void openSampleList(int trackId, int patternId);
	public abstract void openSaveScreen();
	public abstract void openSettings();
	public abstract void openStore();
	public abstract void openTempo();
	public abstract void openTrackList();
	public abstract void preview(int slot, String name);
	public abstract void requestSampleList();
	public abstract void saveCurrentPath(String filename);
	public abstract void saveTrack(String name, int format, boolean share);
	public abstract void setAdsVisible(boolean visible);
	public abstract void shareApp();
	public abstract void showMessage(int resId);
	public abstract void stopAudio();
	public abstract boolean togglePlayback();
	public abstract void toggleRecorder();
}
