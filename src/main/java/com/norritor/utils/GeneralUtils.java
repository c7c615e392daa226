package com.norritor.utils;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.bean.json.CharmBean;
import com.norritor.bean.json.ImageItemBean;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.util.Locale;

/**
 * How members and photos are shown: level, sex, follow state, score, voice, comments, likes.
 */
public class GeneralUtils {

	private static final int	COLOR_LIKE	= Color.parseColor("#ffef3c28");

	/** "LV" and the member's level; LV0 without one. */
	public static void setLevelText(TextView textView, CharmBean exp) {
		textView.setText("LV" + (exp == null ? 0 : exp.level));
	}

	/** Sex: 1 man, 0 woman, 2 (any other) unsaid. */
	public static void setSexText(ImageView imageView, int sex) {
		if (sex == 1) {
			imageView.setImageResource(R.drawable.sex_man);
		} else if (sex == 0) {
			imageView.setImageResource(R.drawable.sex_woman);
		} else {
			imageView.setImageResource(R.drawable.sex_middle);
		}
	}

	/** Follow state: 0 not followed, 1 followed, 3 black-listed; other states have no button. */
	private static String followText(int follow) {
		switch (follow) {
		case 0:
			return "+关注";
		case 1:
			return "已关注";
		case 3:
			return "已拉黑";
		}
		return null;
	}

	/** The follow button of a feed card. */
	public static void getTextByFollow(int follow, Button btn) {
		String text = followText(follow);
		btn.setVisibility(text == null ? View.INVISIBLE : View.VISIBLE);
		btn.setText(text);
		btn.setTextColor(follow == 0 ? COLOR_LIKE : Color.GRAY);
	}

	/** The oval follow button of the profile screen. */
	public static void setOvilFollow(int follow, Button btn) {
		getTextByFollow(follow, btn);
		btn.setTextColor(Color.WHITE);
		btn.setBackgroundResource(follow == 0 ? R.drawable.ovil_red
				: follow == 1 ? R.drawable.ovil_gray : R.drawable.ovil_black);
	}

	/**
	 * An average such as "7.5" in digits: the last whole digit in textInt, the decimal in textDim
	 * (".5"), any leading whole digits ("1" of 10.0) in textOne. No average reads 0.0.
	 */
	public static void setScoreData(String averageFeel, TextView textInt, TextView textDim,
			TextView textOne) {
		float score = 0;
		if (!TextUtils.isEmpty(averageFeel)) {
			try {
				score = Float.parseFloat(averageFeel);
			} catch (NumberFormatException e) {
				LogUtils.w("setScoreData: " + averageFeel);
			}
		}
		String s = String.format(Locale.US, "%.1f", score);
		int dot = s.indexOf('.');
		textOne.setText(s.substring(0, dot - 1));
		textOne.setVisibility(dot > 1 ? View.VISIBLE : View.GONE);
		textInt.setText(s.substring(dot - 1, dot));
		textDim.setText(s.substring(dot));
	}

	/**
	 * Shows the voice button with its length in seconds (5'') when the photo has a voice note,
	 * else hides the container (or the button when there is no container).
	 */
	public static void setVoiceView(View container, TextView textVoice, String voiceTime,
			String voice) {
		View v = container == null ? textVoice : container;
		if (TextUtils.isEmpty(voice)) {
			v.setVisibility(View.GONE);
			return;
		}
		v.setVisibility(View.VISIBLE);
		int seconds = 0;
		try {
			seconds = (int) Float.parseFloat(voiceTime);
		} catch (Exception e) {
			LogUtils.w("setVoiceView: " + voiceTime);
		}
		textVoice.setText(seconds + "''");
	}

	/** The comment count, 0 when empty. */
	public static void setTotalCommText(TextView textView, String totalComment) {
		textView.setText(TextUtils.isEmpty(totalComment) ? "0" : totalComment);
	}

	/** Score colour by the viewer's feel: 1 like orange-red, 2 dislike black, else gray. */
	public static void setFeelColor(int feel, TextView textDim, TextView textInt) {
		int color = feel == 1 ? COLOR_LIKE : feel == 2 ? Color.BLACK : Color.GRAY;
		textDim.setTextColor(color);
		textInt.setTextColor(color);
	}

	/** The like button: a red star and "已赞" when feel is 1, else a plain star and "赞". */
	public static void setFellText(Button btn, int feel) {
		btn.setCompoundDrawablesWithIntrinsicBounds(feel == 1 ? R.drawable.icon_start_red
				: R.drawable.icon_start, 0, 0, 0);
		btn.setText(feel == 1 ? "已赞" : "赞");
	}

	/** How many items of itemWidth fit in totalWidth once reservedWidth is kept free. */
	public static int calculateMaxCount(int totalWidth, int itemWidth, int reservedWidth) {
		return Math.max(0, (totalWidth - reservedWidth) / itemWidth);
	}

	/** Puts the photo and its text into the share service the share panel opens. */
	public static void initShare(Activity activity, ImageItemBean image) {
		UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.share");
		controller.setShareContent(TextUtils.isEmpty(image.introduce) ? "看看这张照片" : image.introduce);
		controller.setShareMedia(new UMImage(activity, image.image.origin.url));
	}
}
