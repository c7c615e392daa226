/*
 * Screen for publishing a photo with an optional voice note. The image is compressed, shown and
 * made square. Holding the record button runs an Mp3Recorder into one fixed file, and releasing it
 * turns the elapsed time into mVoiceTime. Tapping the playing image replays that file through
 * MediaPlayUtils, whose start callback launches a VoiceTask countdown. Submit logs
 * PublicPictureOK, posts the image, the voice flag, the voice file when one was recorded and the
 * duration, then pops the back stack and hands the path to the activity; isRecord is set only in
 * stopRecord, so a press must end there before upload sends the voice.
 */
package com.norritor.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.buihha.audiorecorder.Mp3Recorder;
import com.buihha.audiorecorder.Mp3Recorder.VoiceListener;
import com.norritor.AppActivity;
import com.norritor.Constants;
import com.norritor.R;
import com.norritor.bean.Photo;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageUtils;
import com.norritor.utils.MediaPlayUtils;
import com.norritor.utils.MediaPlayUtils.MediaListener;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditMainPhotoFragment extends BaseFragment implements
		MediaListener {

	public static final int MAX_LENGTH = 600000;

	private ImageView playing_image_view;
	private ViewGroup record_layer;
	private AnimationDrawable animationDrawable;
	private ImageView animationI;
	private ImageView imageview;
	private Photo photo;

	private Mp3Recorder mRecorder;
	private File soundFile;

	private TextView record_text;
	private long startTime;
	private long endTime;

	private TextView textVoiceTime;
	private Button commit_button;
	private MediaPlayUtils mMediaUtils;
	private int mVoiceTime;// 如果是播放 代表播放完成 的时间 ,如果是录制 ,就代表录制完成 的时间
	private boolean isRecord;

	/**
	 * Recording and playback both use this one name under Constants.PATH_IMAGE_ROOT, so playback
	 * always plays the latest recording.
	 */
	private static final String PATH_NAME = "record.mp3";
	private AnimationDrawable playingDrawable;

	private VoiceTask voiceTask;

	/**
	 * The recorder is created by the first press (startRecord), so mRecorder is set only while recording.
	 */
	public EditMainPhotoFragment(Photo photo) {
		this.photo = photo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_main_photo,
				container, false);

		imageview = (ImageView) view.findViewById(R.id.imageview);
		// getLoacalBitmap replaces photo.imgPath with the compressed file's path, so the later
		// upload and startPostImage both use the compressed image.
		imageview.setImageBitmap(getLoacalBitmap(photo.imgPath));

		ViewTreeObserver vto = imageview.getViewTreeObserver();
		vto.addOnPreDrawListener(new OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// The listener is removed on the first pass so the resize happens once; setting
				// the height to the measured width makes the image square.
				imageview.getViewTreeObserver().removeOnPreDrawListener(this);
				int width = imageview.getMeasuredWidth();
				ViewGroup.LayoutParams lp = imageview.getLayoutParams();
				lp.height = width;
				lp.width = width;

				imageview.setLayoutParams(lp);
				return true;
			}
		});

		ImageButton image_button = (ImageButton) view
				.findViewById(R.id.record_button);
		// 开始录制
		image_button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// record_layer and animationI are assigned further down in onCreateView, but
					// touches arrive only after the view is built, so both are set by then.
					record_layer.setVisibility(View.VISIBLE);

					animationDrawable = (AnimationDrawable) animationI
							.getBackground();
					animationDrawable.start();
					startRecord();
					break;
				case MotionEvent.ACTION_UP:
					// A normal lift stops recording and reveals the playback control; the cancel
					// and outside cases below stop the same way but leave that control hidden.
					stopRecord();
					animationDrawable.stop();
					animationDrawable.selectDrawable(0);
					record_layer.setVisibility(View.GONE);
					((View) playing_image_view.getParent())
							.setVisibility(View.VISIBLE);
					// 播放完毕
					stopPlayVoice();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE: {
					stopRecord();
					animationDrawable.stop();
					animationDrawable.selectDrawable(0);
					record_layer.setVisibility(View.GONE);
					stopPlayVoice();
					break;
				}
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}

		});

		record_text = (TextView) view.findViewById(R.id.record_text);
		textVoiceTime = (TextView) view.findViewById(R.id.feditfirst_text_voicetime);
		record_layer = (ViewGroup) view.findViewById(R.id.record_layer);

		animationI = (ImageView) view.findViewById(R.id.recording_animation);
		// animationDrawable is fetched from this background on each press, so it stays null until
		// the first press.
		animationI.setBackgroundResource(R.anim.recording_animation);


		playing_image_view = (ImageView) view
				.findViewById(R.id.playing_animation);
		playing_image_view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPlayVoice();
			}
		});

		playing_image_view.setBackgroundResource(R.anim.play_audio_animation);
		playingDrawable = (AnimationDrawable) playing_image_view
				.getBackground();

		commit_button = (Button) view.findViewById(R.id.record_btn_submit);
		commit_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The log entry is written before the upload, with Contentpage "public".
				DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.PublicPictureOK));
				uploadFirstInfo();
			}
		});
		
		view.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		return view;
	}

	/**
	 * 开始播放语音
	 */
	private void startPlayVoice() {
		// soundFile is created lazily here or in startRecord; when no recording exists yet, the
		// tap does nothing.
		if (soundFile == null) {
			soundFile = new File(Constants.PATH_IMAGE_ROOT + PATH_NAME);
		}
		if (soundFile.exists()) {
			if (mMediaUtils == null) {
				// The shared player gets this fragment as listener only once; onMediaListener then
				// drives the animation and the countdown.
				mMediaUtils = MediaPlayUtils.getInstance();
				mMediaUtils.setListener(this);
			}
			mMediaUtils.playUrl(soundFile.getAbsolutePath());
		}
	}

	private void stopPlayVoice() {
		playingDrawable.stop();
		// The playing animation rests on frame index 3 when idle, unlike the recording animation,
		// which rests on frame 0.
		playingDrawable.selectDrawable(3);
		// Only a running countdown is cancelled; cancel(true) interrupts the worker's sleep so its
		// loop exits.
		if (voiceTask != null
				&& voiceTask.getStatus().compareTo(Status.RUNNING) == 0) {
			voiceTask.cancel(true);
		}

		// 恢复到voiceTime
		textVoiceTime.setText(mVoiceTime + "''");
	}

	@Override
	public void onMediaListener(int state, MediaPlayer mp) {
		switch (state) {
		case MediaPlayUtils.TYPE_START:
			// The player's duration in milliseconds is truncated to whole seconds, e.g. 4700 gives
			// 4, replacing the length measured while recording.
			mVoiceTime = mp.getDuration() / 1000;
			// 开启一个线程,改变时间,并且开启动画播放
			playingDrawable.start();

			voiceTask = new VoiceTask();
			// The countdown runs off the UI thread and reports each second through
			// onProgressUpdate.
			voiceTask.execute("");
			break;
		case MediaPlayUtils.TYPE_FINISH:
		// TYPE_FINISH and TYPE_ERROR both end the animation and restore the time text.
		case MediaPlayUtils.TYPE_ERROR:
			// 停止动画播放
			stopPlayVoice();
		}
	}

	public void startRecord() {
		// stopRecord discards the recorder, so each press builds a new one with the shared file
		// path and the level listener.
		if (mRecorder == null) {
			initRecorder();
		}

		if (soundFile == null) {
			soundFile = new File(Constants.PATH_IMAGE_ROOT, PATH_NAME);
		}

		try {
			mRecorder.startRecording();
			// startTime is stamped only after recording has started; if starting fails, it keeps
			// the previous press's value.
			startTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(getActivity(), "录音出错了咯");
			// 停止录制
			stopRecord();
			// Nothing was recorded (startTime is not this press's): no voice note goes with the photo.
			isRecord = false;
			mVoiceTime = 0;
			// 关闭要处理的UI
			animationDrawable.stop();
			animationDrawable.selectDrawable(0);
			record_layer.setVisibility(View.GONE);
			// 播放完毕
			stopPlayVoice();
		}
	}

	private void initRecorder() {
		// 创建录音对象
		mRecorder = new Mp3Recorder();
		mRecorder.setFilePath(Constants.PATH_IMAGE_ROOT, PATH_NAME);
		mRecorder.setVoiceListener(new VoiceListener() {

			@Override
			public void onVoice(int db) {
				// Each level callback refreshes the elapsed-time text and the microphone
				// animation.
				updateMicStatus(db);
			}

		});

	}

	public long stopRecord() {
		if (mRecorder == null) {
			// With nothing recording, it returns 0 and leaves isRecord, the time and the label
			// unchanged.
			return 0;
		} else {
			// isRecord makes the upload include the voice file; a stop that fails leaves no voice
			// file to send.
			isRecord = true;
			endTime = System.currentTimeMillis();
			try {
				mRecorder.stopRecording();
			} catch (IOException e) {
				e.printStackTrace();
				isRecord = false;
			}
			// Clearing the recorder makes updateMicStatus ignore late level callbacks and keeps
			// onPause from stopping it a second time.
			mRecorder = null;

			// Truncated to whole seconds, e.g. start 1000 ms and end 4900 ms give 3, while the
			// return value is the exact 3900 ms span.
			mVoiceTime = (int) ((endTime - startTime) / 1000);
			textVoiceTime.setText(mVoiceTime + "''");
			return endTime - startTime;
		}

	}

	private void updateMicStatus(int db) {

		if (mRecorder != null) {
			endTime = System.currentTimeMillis();
			int recordTime = (int) Math
					.ceil(((endTime - startTime) / (1000)));
			// 设置当前时间
			record_text.setText(recordTime + "”");

			// Levels at or below 100 freeze the animation on its first frame, and louder input
			// restarts it; the isRunning checks stop every callback from restarting it.
			if (db <= 100) {
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					animationDrawable.selectDrawable(0);
				}

			} else {
				if (!animationDrawable.isRunning()) {
					animationDrawable.start();
				}
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// animationDrawable is null until the first press, hence the check.
		if (animationDrawable != null) {
			animationDrawable.stop();
			animationDrawable.selectDrawable(0);
		}

		// 播放停止
		if (mRecorder != null) {
			// Leaving the screen mid-press finishes the recording as if the finger were lifted, so
			// the file, isRecord and the time are kept.
			stopRecord();
			record_layer.setVisibility(View.GONE);
			stopPlayVoice();
		}

	}

	private void uploadFirstInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("files:image",
				photo.imgPath));

		// isNewVoice is 1 only when the last stopRecord succeeded; voiceTime is sent either way
		// and is 0 after a failed start.
		params.add(new BasicNameValuePair("isNewVoice", String.valueOf(isRecord ? 1 : 0)));
		if (isRecord) {
			params.add(new BasicNameValuePair("files:voice",
					soundFile.getAbsolutePath()));
		}
		params.add(new BasicNameValuePair("voiceTime",String.valueOf(mVoiceTime)));

		final AppActivity activity = (AppActivity) getActivity();

		// The activity is passed as both callback arguments, so it receives the request's outcome
		// after this fragment is gone.
		HttpUtils.post(activity, 19, params,
				activity, activity);

		// 销毁当前的Fragment
		final FragmentManager fm = getFragmentManager();
		
		// The fragment removes itself only when the back stack has an entry; startPostImage is
		// called in either case.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			fm.beginTransaction().commit();
		}

		activity.startPostImage(photo.imgPath);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	/*
	 * 加载本地图片
	 */
	public Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			// compressImage returns the path that is decoded next and, as a side effect, stored in
			// photo.imgPath.
			url = ImageUtils.compressImage(getActivity(), url, 70);
			photo.imgPath = url;
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
			// On failure the method returns null, so setImageBitmap leaves the ImageView empty.
			return null;
		}
		return bitmap;
	}

	/**
	 * 实现动画播放效果
	 */
	class VoiceTask extends AsyncTask<String, Integer, String> {
		/**
		 * A copy of mVoiceTime taken at start, so a length of 3 publishes 3, 2, 1, 0, one second
		 * apart.
		 */
		private int voiceTime;

		@Override
		protected String doInBackground(String... params) {
			voiceTime = mVoiceTime;
			while (voiceTime >= 0) {
				publishProgress(voiceTime);
				voiceTime--;

				// 睡眠1秒钟
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// cancelled: the countdown ends here
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			textVoiceTime.setText(values[0] + "'''");
		}

		@Override
		protected void onPostExecute(String result) {
			// When the countdown ends, the full length is shown again.
			textVoiceTime.setText(mVoiceTime + "'''");
		}
	}
}
