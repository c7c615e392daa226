/*
 * Lists hot images. Each row shows the poster's avatar, name, level and sex, the photo's small
 * image, score text from averageFeel, and a chat count with a talk button. Row height is tied to
 * screen width. The count string is cleaned on the bean itself, padded for display, and then
 * decides whether the talk button is enabled.
 */
package com.norritor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.MyApplication;
import com.norritor.R;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.ImageManager;
import com.norritor.widgets.HeaderView;

import java.util.List;
import java.util.Locale;

public class HotAdapter extends MyBaseAdapter<FetchListItemBean> {

	private class Holder {
		public HeaderView imgAvatar;
		public ImageView imgPhoto, imgSex;
		public Button btnTalk;
		public TextView textDim, textInt, textOne, textName, textLevel, textTip;
	}

	public interface MessageClickListener {
		void onMessageClick(int position);
	}

	/**
	 * Kept here in addition to the base adapter; it is unused in this class.
	 */
	private Context context;
	private MessageClickListener listener;

	public HotAdapter(Context context, List<FetchListItemBean> list) {
		super(context, list);
		this.context = context;
	}

	public void setMessageClickListener(MessageClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// No placeholder here; an empty list yields no rows.
		return mList.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView != null && convertView.getTag() != null) {
			holder = (Holder) convertView.getTag();
		} else {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.i_hot_list, parent, false);
			holder.imgAvatar = (HeaderView) convertView.findViewById(R.id.ihot_img_avatar);
			holder.imgPhoto = (ImageView) convertView.findViewById(R.id.ihot_img_photo);
			holder.imgSex = (ImageView) convertView.findViewById(R.id.ihot_img_sex);
			holder.textDim = (TextView) convertView.findViewById(R.id.ihot_text_dim);
			holder.textInt = (TextView) convertView.findViewById(R.id.ihot_text_int);
			holder.textOne = (TextView) convertView.findViewById(R.id.ihot_text_one);
			holder.textName = (TextView) convertView.findViewById(R.id.ihot_text_name);
			holder.textLevel = (TextView) convertView.findViewById(R.id.ihot_text_level);
			holder.textTip = (TextView) convertView.findViewById(R.id.ihot_text_tip);
			holder.btnTalk = (Button) convertView.findViewById(R.id.ihot_btn_talk);
			convertView.setTag(holder);
		}

		// When WIDTH is known, each row is half the screen width tall: 1080 gives 540. At 0 the
		// layout's own height stays. The cast needs the parent to be an AbsListView.
		if (MyApplication.WIDTH > 0) {
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
			lp.height = MyApplication.WIDTH / 2;
			convertView.setLayoutParams(lp);
		}

		FetchListItemBean item = mList.get(position);

		holder.imgAvatar.setUserBean(item.member);
		ImageManager.imageLoader.displayImage(item.member.avatar, holder.imgAvatar.getImageView(), ImageManager.options);
		// Requires a full chain from the item down to the small image's url.
		ImageManager.imageLoader.displayImage(item.image.image.small.url, holder.imgPhoto, ImageManager.options);
		// Splits averageFeel across the three score TextViews.
		GeneralUtils.setScoreData(item.image.averageFeel, holder.textInt, holder.textDim, holder.textOne);
		holder.textName.setText(item.member.nickname);
		GeneralUtils.setLevelText(holder.textLevel, item.member.exp);
		GeneralUtils.setSexText(holder.imgSex, item.member.sex);

		// The bean is changed in place, so an empty or negative count stays "0" afterwards. A
		// non-numeric string makes parseInt throw here.
		if (TextUtils.isEmpty(item.hottestChatMemberNum))
			item.hottestChatMemberNum = "0";

		if (Integer.parseInt(item.hottestChatMemberNum) < 0)
			item.hottestChatMemberNum = "0";

		if (listener != null) {
			// The click reports the row's position to the listener, which is attached only if set
			// before binding.
			holder.btnTalk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onMessageClick(position);
				}
			});
		}

		// Pads to at least two digits: 5 becomes "05", 0 becomes "00" and 12 stays "12".
		String num = String.format(Locale.getDefault(), "%02d", Integer.parseInt(item.hottestChatMemberNum));

		holder.textTip.setText(num);

		// The padded text is parsed back, so "00" disables the button with grey text and the
		// unlove background, while "05" enables it.
		if (Integer.parseInt(num) > 0) {
			holder.btnTalk.setEnabled(true);
			holder.btnTalk.setTextColor(Color.BLACK);
			holder.btnTalk.setBackgroundResource(R.drawable.chat_light);
		} else {
			holder.btnTalk.setEnabled(false);
			holder.btnTalk.setTextColor(Color.GRAY);
			holder.btnTalk.setBackgroundResource(R.drawable.icon_unlove);
		}

		return convertView;
	}
}
