/*
 * Lists the comments on a score, or a single placeholder row when there are none. getView binds
 * each comment's member avatar, name and time, and setTextProperty sets the comment text and tints
 * the replied-to name. getView writes the holder and item fields just before setTextProperty reads
 * them, so the two steps must stay in that order.
 */
package com.norritor.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.bean.json.CommentItemBean;
import com.norritor.utils.ImageManager;
import com.norritor.widgets.HeaderView;
import com.norritor.widgets.ScoreCommEmptyView;

import java.util.List;

public class ScoreCommentAdapter extends MyBaseAdapter<CommentItemBean> {
	/**
	 * Shared with setTextProperty; getView sets it for the row being bound, and it is valid only
	 * during that call.
	 */
	private Holder holder;
	private CommentItemBean item;
	private Context context;

	public ScoreCommentAdapter(Context context, List<CommentItemBean> mList) {
		super(context, mList);
		this.context = context;
	}

	@Override
	public int getCount() {
		// An empty list still has one row, the placeholder getView builds.
		return mList.isEmpty() ? 1 : mList.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// The placeholder takes no taps or long presses: the list's handlers read a comment per row.
		return !mList.isEmpty();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions and the placeholder row give null instead of throwing.
		return mList == null || position < 0 || position >= mList.size() || mList.isEmpty() ? null : mList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder is a new view each time and carries no holder tag, so it is never reused
		// as a comment row below.
		if (mList.isEmpty() && position == 0) {
			ScoreCommEmptyView sceView = new ScoreCommEmptyView(context);
			sceView.setType(ScoreCommEmptyView.TYPE.COMMNET);
			return sceView.getView();
		}
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.i_score_comment, parent, false);
			holder = new Holder();
			holder.viewIcon = convertView.findViewById(R.id.isc_img_icon);
			holder.imgHead = (HeaderView) convertView.findViewById(R.id.isc_img_head);
			holder.textName = (TextView) convertView.findViewById(R.id.isc_text_nike);
			holder.textComment = (TextView) convertView.findViewById(R.id.isc_text_comment);
			holder.textTime = (TextView) convertView.findViewById(R.id.isc_text_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Only the first comment row shows the icon; every row resets it because rows are
		// recycled.
		if (position == 0) {
			holder.viewIcon.setVisibility(View.VISIBLE);
		} else {
			holder.viewIcon.setVisibility(View.INVISIBLE);
		}

		item = mList.get(position);
		ImageManager.imageLoader.displayImage(item.member.avatar, holder.imgHead.getImageView(), ImageManager.options);
		holder.imgHead.setUserBean(item.member);
		holder.textName.setText(item.member.nickname);
		setTextProperty(item.comment.comment);
		holder.textTime.setText(item.comment.createTime);
		return convertView;
	}

	/**
	 * Shows the comment text; for a reply, the name between the reply prefix and the colon is tinted gray.
	 */
	private String setTextProperty(String string) {
		SpannableString sas = new SpannableString(string);
		// For a reply, the span runs from just after the two-character prefix to the first colon,
		// preferring the full-width colon over the ASCII one. For example, "回复Tom：hi" tints "Tom",
		// characters 2 to 5. Without any colon the text shows untinted.
		if (string.indexOf("回复") == 0) {
			int gray = context.getResources().getColor(R.color.textGray);
			if (string.indexOf("：") == -1) {
				if (string.indexOf(":") != -1) {
					sas.setSpan(new ForegroundColorSpan(gray), string.indexOf("回复") + 2, string.indexOf(":"),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				sas.setSpan(new ForegroundColorSpan(gray), string.indexOf("回复") + 2, string.indexOf("："),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			holder.textComment.setText(sas);
			holder.textComment.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			holder.textComment.setText(item.comment.comment);
		}

		// The input comes back unchanged, and getView does not use it.
		return string;
	}

	private class Holder {
		public View viewIcon;
		public HeaderView imgHead;
		public TextView textName;
		public TextView textComment;
		public TextView textTime;
	}

}
