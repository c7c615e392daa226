/*
 * Lists blacklisted members in swipe rows that show avatar, nickname, level and sex. An empty list
 * still yields one placeholder row. Tapping a row's right-hand swipe view calls removeItem, which
 * tells the OnDeleteListener first and then drops the entry and refreshes.
 */
package com.norritor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.norritor.R;
import com.norritor.bean.json.SupportBean;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.ImageManager;

import java.util.List;

public class BlackListAdapter extends MyBaseAdapter<SupportBean> {

	private class Holder {
		public View viewLeft, viewRight;
		public ImageView imgAvatar, imgSex;
		public TextView textLevel, textNick;
	}

	public interface OnDeleteListener {
		void onDelete(int position);
	}

	/**
	 * Optional; when it is null, removeItem still removes the entry locally.
	 */
	private OnDeleteListener listener;

	public BlackListAdapter(Context context, List<SupportBean> list) {
		super(context, list);
	}

	public void removeItem(int position) {
		// An out-of-range position does nothing, not even a listener call.
		if (position >= 0 && position < mList.size()) {

			if (listener != null) {
				// The listener runs before the removal, so it still sees the entry at this
				// position in mList.
				listener.onDelete(position);
			}

			mList.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// Reports one row when empty so the placeholder can be drawn: 0 items gives 1 and 3 items
		// give 3.
		return mList.size() > 0 ? mList.size() : 1;
	}

	@Override
	public void setData(List<SupportBean> list) {
		// This does not call notifyDataSetChanged, so the new data shows only after the next
		// refresh.
		mList = list;
	}

	public void setOnDeleteListener(OnDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (mList.isEmpty()) {
			// The placeholder carries no tag, so the getTag check below never mistakes it for a
			// recycled row.
			convertView = mInflater.inflate(R.layout.view_balck_empty, parent, false);
		} else {
			Holder holder;
			// Only a tagged view holds a Holder, which rules out reusing the placeholder as a
			// member row.
			if (convertView != null && convertView.getTag() != null) {
				holder = (Holder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.i_black_list, parent, false);
				holder = new Holder();
				holder.viewLeft = convertView.findViewById(R.id.iblack_item_left);
				holder.viewRight = convertView.findViewById(R.id.iblack_item_right);
				holder.imgAvatar = (ImageView) convertView.findViewById(R.id.iblack_img_head);
				holder.imgSex = (ImageView) convertView.findViewById(R.id.iblack_img_sex);
				holder.textLevel = (TextView) convertView.findViewById(R.id.iblack_text_level);
				holder.textNick = (TextView) convertView.findViewById(R.id.iblack_text_nike);
				convertView.setTag(holder);
			}

			UserBean user = mList.get(position).member;

			ImageManager.imageLoader.displayImage(user.avatar, holder.imgAvatar, ImageManager.options);
			holder.textNick.setText(user.nickname);
			GeneralUtils.setLevelText(holder.textLevel, user.exp);
			GeneralUtils.setSexText(holder.imgSex, user.sex);

			// The root of i_black_list must be a SwipeLayout, or this cast fails.
			SwipeLayout swipe = (SwipeLayout) convertView;
			swipe.setShowMode(SwipeLayout.ShowMode.LayDown);
			swipe.setClickToClose(true);

			// The listener is set on every bind so that it captures the row's current position,
			// not the one a recycled view first had.
			holder.viewRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeItem(position);
				}
			});

		}
		return convertView;
	}

}
