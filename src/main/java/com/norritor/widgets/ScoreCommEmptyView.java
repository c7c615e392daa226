/*
 * Inflates a small empty-state layout holding an icon and a text line; setType then fills them for
 * the score or the comment case with a drawable, a fixed prompt and a left padding.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.utils.PhoneUtils;

public class ScoreCommEmptyView {
	public static enum TYPE { SCORE, COMMNET };
	private View mView;
	private TextView textContent;
	private ImageView imgIcon;
	private Context context;
	public ScoreCommEmptyView(Context context) {
		init(context);
		// The field is set only after init, which uses the parameter instead; setType reads the
		// field to convert its dp padding.
		this.context = context;
	}
	@SuppressLint("InflateParams")
	private void init(Context context) {
		mView = LayoutInflater.from(context).inflate(R.layout.view_score_comm_empty, null);
		textContent = (TextView) mView.findViewById(R.id.vsc_text_content);
		imgIcon = (ImageView) mView.findViewById(R.id.vsc_img);
	}
	public View getView() {
		return mView;
	}
	public void setType(TYPE type) {
		String text = null;
		// Stays icon_add, with null text, only if no case matches.
		int rid = R.drawable.icon_add;
		switch (type) {
		case SCORE:
			rid = R.drawable.no_score;
			text = "快给个高分感动他/她";
			mView.setPadding(PhoneUtils.dip2px(context, 5), 0, 0, 0);
			break;
		case COMMNET:
			rid = R.drawable.no_comment;
			text = "喜欢就大声说出来";
			mView.setPadding(PhoneUtils.dip2px(context, 50), 0, 0, 0);
			break;
		}
		imgIcon.setImageResource(rid);
		textContent.setText(text);
	}
	
}
