/*
 * Play/pause view over the shared MediaController singleton. setMediaSource picks the file and its
 * message, and the button either pauses the controller or goes through startPlayBack. While the
 * controller is playing, a self-reposting runnable updates the button text and the progress every
 * half second. Each stop or pause path removes that runnable before a last refresh. Because the
 * controller is shared, refresh shows whatever the controller holds.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * The player of a message: a play/pause button and the progress, beside the message's options
 * and delete buttons. Without a media source (a text-only message) the player part is hidden.
 */
public class MediaBar extends LinearLayout implements View.OnClickListener {
	private static final String TAG = Logger.getTagForClass(MediaBar.class);
	/**
	 * Delay between progress updates, in milliseconds.
	 */
	private static final int PROGRESS_REFRESH_MS = 500;

	private final MediaController mController = MediaController.getInstance();
	private final Button mPlayBtn;
	private final ProgressBar mProgress;
	private MediaFile mFile;
	private Message mMessage;

	/**
	 * It reschedules itself only while the state is PLAYING, so the loop ends by itself one tick
	 * after completion or after a stop made elsewhere.
	 */
	private final Runnable mRefresher = new Runnable() {
		@Override
		public void run() {
			refresh();
			if (mController.getState() == MediaController.State.PLAYING) {
				postDelayed(this, PROGRESS_REFRESH_MS);
			}
		}
	};

	public MediaBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.media_bar, this, true);
		mPlayBtn = findViewById(R.id.media_bar_play_btn);
		mProgress = findViewById(R.id.media_bar_progress);
		mPlayBtn.setOnClickListener(this);
	}

	/** A null file (with a null message) hides the player. */
	public void setMediaSource(MediaFile file, Message message) {
		mFile = file;
		mMessage = message;
		int visibility = file == null ? View.GONE : View.VISIBLE;
		mPlayBtn.setVisibility(visibility);
		mProgress.setVisibility(visibility);
		refresh();
	}

	public boolean hasMediaSource() {
		return mFile != null;
	}

	/** Plays the source, then marks the message read. */
	public void startPlayBack() {
		if (mFile == null) return;
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Start playback");
		mController.play(mFile);
		// The message is marked read only if play reached PLAYING; a file that failed to open
		// leaves the state IDLE and the message unread.
		if (mController.getState() == MediaController.State.PLAYING && mMessage != null) {
			MessageActionPolicyResolver.getMarkAsRead(getContext(), mMessage).apply();
		}
		// Removing any pending run first keeps a single loop alive when play is pressed while one
		// is already scheduled.
		removeCallbacks(mRefresher);
		mRefresher.run();
	}

	public void stopPlayBack() {
		mController.stop();
		removeCallbacks(mRefresher);
		refresh();
	}

	/** Stops playback and forgets the source. */
	public void reset() {
		stopPlayBack();
		mFile = null;
		mMessage = null;
	}

	public MediaController getMediaController() {
		return mController;
	}

	@Override
	public void onClick(View v) {
		// In PAUSED or IDLE, the press goes through startPlayBack, which resumes a paused file at
		// its position when the URI is the same.
		if (mController.getState() == MediaController.State.PLAYING) {
			mController.pause();
			removeCallbacks(mRefresher);
			refresh();
		} else {
			startPlayBack();
		}
	}

	private void refresh() {
		boolean playing = mController.getState() == MediaController.State.PLAYING;
		mPlayBtn.setText(playing ? R.string.media_bar_pause : R.string.media_bar_play);
		// Both duration and position read 0 when the controller holds no player, so the bar shows
		// empty.
		mProgress.setMax(mController.getDuration());
		mProgress.setProgress(mController.getCurrentPosition());
	}
}
