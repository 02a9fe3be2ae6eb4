package com.dormeren.vvmclient.android.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * The app's one player. It plays on the voice call stream (earpiece, or the speaker when
 * speakerphone is on) and holds a partial wake lock while it plays.
 */
public class MediaController implements MediaPlayer.OnCompletionListener {
	private static final String TAG = Logger.getTagForClass(MediaController.class);
	private static final int STREAM = AudioManager.STREAM_VOICE_CALL;
	private static MediaController sInstance;

	public enum State { IDLE, PLAYING, PAUSED }

	private PowerManager.WakeLock mWakeLock;
	private MediaPlayer mPlayer;
	private MediaFile mFile;
	private State mState = State.IDLE;

	public static synchronized MediaController getInstance() {
		if (sInstance == null) sInstance = new MediaController();
		return sInstance;
	}

	/** The volume keys of the activity drive the stream the player uses. */
	public static void registerForVolumeControl(Activity activity) {
		activity.setVolumeControlStream(STREAM);
	}

	public State getState() {
		return mState;
	}

	/** Resumes the file when it is the paused one, else plays it from the start. */
	public void play(MediaFile file) {
		if (mState == State.PAUSED && file.getUri().equals(mFile.getUri())) {
			mPlayer.start();
		} else {
			stop();
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(STREAM);
			mPlayer.setOnCompletionListener(this);
			try {
				mPlayer.setDataSource(Application.getContext(), file.getUri());
				mPlayer.prepare();
				mPlayer.start();
			} catch (Exception e) {
				Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"Message|Cannot play " + file.getUri() + ": " + e);
				stop();
				return;
			}
			mFile = file;
		}
		mState = State.PLAYING;
		holdWakeLock(true);
	}

	public void pause() {
		if (mState == State.PLAYING) {
			mPlayer.pause();
			mState = State.PAUSED;
			holdWakeLock(false);
		}
	}

	public void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mFile = null;
		mState = State.IDLE;
		holdWakeLock(false);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	/** Position and length (ms) of the current file, 0 when nothing is loaded. */
	public int getCurrentPosition() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mPlayer == null ? 0 : mPlayer.getDuration();
	}

	public void setSpeakerphone(boolean on) {
		((AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
	}

	public boolean isWakelocked() {
		return mWakeLock != null && mWakeLock.isHeld();
	}

	private void holdWakeLock(boolean hold) {
		if (hold && mWakeLock == null) {
			mWakeLock = ((PowerManager) Application.getContext().getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vvmclient:MediaController");
			mWakeLock.acquire();
		} else if (!hold && mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
