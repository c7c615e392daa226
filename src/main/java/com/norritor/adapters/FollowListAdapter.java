package com.norritor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.bean.json.SupportBean;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.ImageManager;
import com.norritor.widgets.HeaderView;

import java.util.List;

/**
 * Lists followed members, each row showing the avatar in a HeaderView, plus level, sex and
 * nickname. Views are cached in a Holder stored as the row's tag.
 */
public class FollowListAdapter extends MyBaseAdapter<SupportBean> {

	private class Holder {
		public HeaderView imgAvatar;
		public ImageView imgSex;
		public TextView textLevel, textName;
	}

	public FollowListAdapter(Context context, List<SupportBean> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A view without a tag is inflated anew rather than reused.
		if (convertView != null && convertView.getTag() != null) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.i_follow_list, parent, false);
			holder = new Holder();
			holder.imgAvatar = (HeaderView) convertView.findViewById(R.id.ifollow_avatar);
			holder.imgSex = (ImageView) convertView.findViewById(R.id.ifollow_img_sex);
			holder.textLevel = (TextView) convertView.findViewById(R.id.ifollow_text_level);
			holder.textName = (TextView) convertView.findViewById(R.id.ifollow_text_name);
			convertView.setTag(holder);
		}

		// Each entry's member must be non-null, since every field below is read from it.
		UserBean user = mList.get(position).member;

		// The image goes into the HeaderView's inner ImageView, and the header is also given the
		// whole UserBean.
		ImageManager.imageLoader.displayImage(user.avatar, holder.imgAvatar.getImageView(), ImageManager.options);
		holder.imgAvatar.setUserBean(user);
		GeneralUtils.setLevelText(holder.textLevel, user.exp);
		GeneralUtils.setSexText(holder.imgSex, user.sex);
		holder.textName.setText(user.nickname);

		return convertView;
	}
}
