/*
 * Shows an upload progress bar driven by a timer rather than by the upload itself, then fades it
 * out with the result. startUpload shows the view and starts a background task that steps the bar
 * every INTERVEL ms. The bar stops just short of full until speedUp marks the upload done, and
 * then the task ends and sets SUCCESS. SUCCESS or FAILED stops the task and shows the result text
 * and icon, waits 2 s and then fades over 1 s. When the fade ends, the bar is reset, the view is
 * hidden and the listener is called.
 */
package com.norritor.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.utils.PhoneUtils;

/**
 * 上传进度条
 * */
public class HeadUploadView extends LinearLayout implements
		Animation.AnimationListener {
	private static final int MAX = 10000;
	private ProgressBar progress;
	private TextView textView;
	private View viewIcon;
	/**
	 * This view's step time. speedUp during an upload divides it by 4 with integer division, 100
	 * to 25 ms; startUpload sets it back.
	 */
	private int INTERVEL = 100;
	/**
	 * STEP is 100, one hundredth of MAX.
	 */
	private static int STEP = MAX / 100;
	private UploadFinishListener uploadListener;
	private ImageView img;

	private View view;

	public interface UploadFinishListener {
		public void onUploadFinish(HeadUploadView v);
	}

	private STATE state;
	private UpdateTimeTask task;
	/**
	 * This is volatile because the task's background loop reads it while speedUp sets it from
	 * another thread.
	 */
	private volatile boolean isSpeedUp;

	public HeadUploadView(Context context) {
		super(context);
		init();
	}

	public HeadUploadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		int dip10 = PhoneUtils.dip2px(getContext(), 10);
		setGravity(Gravity.CENTER_VERTICAL);
		// A negative top padding of 10 dp pulls the content up. show sets it back to 0, and hide
		// sets it to minus the view's height.
		setPadding(0, -dip10, 0, 0);
		LayoutInflater.from(getContext()).inflate(
				R.layout.head_upload_progress, this, true);
		img = (ImageView) findViewById(R.id.head_upload_img);
		progress = (ProgressBar) findViewById(R.id.head_upload_progress);
		textView = (TextView) findViewById(R.id.head_upload_text);
		view = findViewById(R.id.head_upload_view);
		viewIcon = findViewById(R.id.head_upload_icon);
		state = STATE.NONE;
	}

	public ImageView getImageView() {
		return img;
	}

	public void setUploadFinishListener(UploadFinishListener listener) {
		this.uploadListener = listener;
	}

	/**
	 * 开始执行上传过程动画。
	 * */
	public void startUpload() {
		if (state != STATE.DOING) {
			isSpeedUp = false;
			INTERVEL = 100;
			state = STATE.DOING;
			show();
			// Cancelling with false lets a running sleep finish, and the old loop then sees
			// isCancelled at its next check and stops.
			if (task != null) {
				task.cancel(false);
				task = null;
			}
			task = new UpdateTimeTask();
			task.execute("");
		}
	}

	/**
	 * 停止上传
	 * */
	public void stopUpload() {
		state = STATE.NONE;
		if (task != null) {
			task.cancel(false);
			task = null;
		}
	}

	/**
	 * 加速
	 * */
	public void speedUp() {
		if (state == STATE.DOING && task != null) {
			// The step time only shortens while a task runs, and each call divides again: 100,
			// then 25, then 6. isSpeedUp is set in any state, and startUpload clears it.
			INTERVEL = INTERVEL / 4;
		}
		isSpeedUp = true;
	}

	/**
	 * 设置上传结果
	 * */
	public void setState(STATE state) {
		switch (state) {
		case SUCCESS:
			textView.setText("发布成功");
			viewIcon.setBackgroundResource(R.drawable.publish_right);
			break;
		case FAILED:
			textView.setText("发布失败");
			viewIcon.setBackgroundResource(R.drawable.publish_error);
			break;
		// NONE only resets the bar and returns, so it neither stops the task nor starts the fade.
		case NONE:
			progress.setProgress(0);
			progress.setVisibility(View.VISIBLE);
			view.setVisibility(View.INVISIBLE);
			return;
		default:
			return;
		}
		// Stopping the task first keeps the timer from publishing progress after the result is
		// shown.
		stopUpload();
		progress.setVisibility(View.INVISIBLE);
		view.setVisibility(View.VISIBLE);

		// The result stays on screen for 2 s, then fades over 1 s, and onAnimationEnd finishes the
		// cycle.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				final AlphaAnimation aa = new AlphaAnimation(1f, 0f);
				aa.setAnimationListener(HeadUploadView.this);
				aa.setDuration(1000);
				startAnimation(aa);
			}
		}, 2000);
	}

	/** 隐藏 */
	public void hide() {
		// Negative padding equal to the height moves the content out of view, in addition to
		// making the view invisible.
		setPadding(0, -getHeight(), 0, 0);
		setVisibility(View.INVISIBLE);

	}

	/** 显示 */
	public void show() {
		setPadding(0, 0, 0, 0);
		setVisibility(View.VISIBLE);
	}

	class UpdateTimeTask extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... params) {
			int time = 0;
			progress.setMax(MAX);
			// 99 steps of STEP move the bar from 0 to 9900 of 10000, 100 ms each. The bar holds at
			// 9800 until speedUp reports the upload done; a cancelled task ends its loop.
			while (time < MAX - STEP && !isCancelled()) {
				try {
					Thread.sleep(INTERVEL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!(time >= MAX - STEP * 2 && !isSpeedUp)) {
					time = time + STEP;
				}
				publishProgress(time);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progress.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The timer finishes only after speedUp, that is after the upload succeeded.
			setState(STATE.SUCCESS);
			super.onPostExecute(result);
		}
	}

	public static enum STATE {
		SUCCESS, DOING, FAILED, NONE
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The bar is reset to 0 and shown again inside the hidden view, so the next upload starts
		// from empty.
		setState(STATE.NONE);
		hide();
		if (uploadListener != null) {
			uploadListener.onUploadFinish(HeadUploadView.this);
		}
	}

}
