package com.norritor.tasks;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.norritor.bean.json.ImageItemBean;
import com.norritor.utils.MediaPlayUtils;
import com.norritor.widgets.TasksCompletedView;

/**
 * Plays a photo's voice note and counts its seconds down on the label (and fills the ring, when
 * there is one) while it plays. A tap while it plays stops it. One task serves many plays.
 */
public class VoiceTask implements MediaPlayUtils.MediaListener, Runnable {

	/** The task whose countdown runs; the player reports to one listener only. */
	private static VoiceTask			sPlaying;

	private final TextView				mLabel;
	private final TasksCompletedView	mCircle;
	private final int					mSeconds;
	private final MediaPlayUtils		mPlayer;
	private final Handler				mHandler	= new Handler(Looper.getMainLooper());
	private int							mLeft;

	/** circle may be null; without a player the shared one is used. */
	public VoiceTask(TextView label, TasksCompletedView circle, int seconds, MediaPlayUtils player) {
		mLabel = label;
		mCircle = circle;
		mSeconds = seconds;
		mPlayer = player != null ? player : MediaPlayUtils.getInstance();
	}

	public void playVoice(ImageItemBean item) {
		if (sPlaying != null && sPlaying != this) {
			sPlaying.reset();
		}
		mPlayer.setListener(this);
		mPlayer.playUrl(item.voice);
	}

	@Override
	public void onMediaListener(int type, MediaPlayer mp) {
		if (type == MediaPlayUtils.TYPE_START) {
			sPlaying = this;
			mLeft = mSeconds;
			mHandler.removeCallbacks(this);
			show();
			mHandler.postDelayed(this, 1000);
		} else {
			reset();
		}
	}

	/** One second has passed. */
	@Override
	public void run() {
		if (mLeft > 0) {
			mLeft--;
			show();
			mHandler.postDelayed(this, 1000);
		}
	}

	private void show() {
		mLabel.setText(mLeft + "''");
		if (mCircle != null) {
			mCircle.setProgress(mSeconds > 0 ? (mSeconds - mLeft) * 100 / mSeconds : 100);
		}
	}

	/** Stops the countdown and shows the full length again. */
	private void reset() {
		mHandler.removeCallbacks(this);
		if (sPlaying == this) {
			sPlaying = null;
		}
		mLabel.setText(mSeconds + "''");
		if (mCircle != null) {
			mCircle.setProgress(0);
		}
	}
}
