/*
 * Shows search results as user rows with an avatar and a nickname; tapping a row opens
 * ChatActivity with that user passed as the "user" extra. setData must run before the list asks
 * for its count, because the list is null until then. getItem and getItemId give no real item or
 * id.
 */
package com.norritor.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norritor.ChatActivity;
import com.norritor.R;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.ImageManager;
import com.norritor.widgets.CircleImageView;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {
	private ArrayList<UserBean> userList;
	private Context _context;
	protected LayoutInflater mInflater;

	public SearchListAdapter(Context context) {
		_context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setData(ArrayList<UserBean> list) {
		userList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is rebound below, and its views are looked up on every bind because no
		// holder is cached.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.friend_list_item, parent, false);

		CircleImageView avatarView = (CircleImageView) convertView.findViewById(R.id.user_image);

		final UserBean userBean = userList.get(position); // user item

		ImageManager.imageLoader.displayImage(userBean.avatar, avatarView, ImageManager.options);

		TextView username = (TextView) convertView.findViewById(R.id.username);
		TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		username.setText(userBean.nickname);
		// The catalog header from the shared friend-list layout is hidden for search results.
		catalog.setVisibility(View.GONE);

		// A new listener is set on each bind so that it captures this row's user.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_context, ChatActivity.class);
				intent.putExtra("user", userBean);
				_context.startActivity(intent);
			}
		});

		return convertView;
	}
}
