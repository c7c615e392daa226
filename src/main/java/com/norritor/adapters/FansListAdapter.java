/*
 * Lists members from SupportBean entries with their avatar and nickname, grouped under createTime
 * headers. A header shows only where an entry's createTime differs from the entry before it. Each
 * row's chat button logs an action to the database and then opens ChatActivity for that member.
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
import com.norritor.bean.json.SupportBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.ImageManager;
import com.norritor.widgets.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FansListAdapter extends BaseAdapter {

	private List<SupportBean> userList;
	private ArrayList<String> dateList = new ArrayList<String>();
	private Context _context;

	protected LayoutInflater mInflater;

	public FansListAdapter(Context context) {
		_context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// userList is only assigned by setData, so setData has to run before the list asks for a
		// count.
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

	public void setData(List<SupportBean> list) {
		this.userList = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// There is no holder, so every bind looks the views up again on the reused view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fans_list_item, parent, false);
		}

		CircleImageView avatarView = (CircleImageView) convertView.findViewById(R.id.user_image);
		final SupportBean supportBean = userList.get(position);
		ImageManager.imageLoader.displayImage(supportBean.member.avatar, avatarView, ImageManager.options);

		TextView username = (TextView) convertView.findViewById(R.id.username);
		TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		username.setText(supportBean.member.nickname);

		// The first row always gets a header. For createTime values A, A, B, the headers show on
		// rows 0 and 2 and are hidden on row 1. Equal times must therefore be adjacent in the
		// list, and createTime must be non-null.
		if (position == 0) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(supportBean.createTime);
		} else {
			final SupportBean prevSup = userList.get(position - 1);
			if (supportBean.createTime.equals(prevSup.createTime)) {
				catalog.setVisibility(View.GONE);
			} else {
				catalog.setVisibility(View.VISIBLE);
				catalog.setText(supportBean.createTime);
			}
		}

		TextView chat_button = (TextView) convertView.findViewById(R.id.chat_button);
		chat_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The click is recorded as clickAttentionListChat before the chat screen starts.
				DatabaseUtils.updateAction2DB(_context, new ParametersBean(Actions.clickAttentionListChat));

				Intent intent = new Intent(_context, ChatActivity.class);
				// ChatActivity receives the member under the "user" key.
				intent.putExtra("user", supportBean.member);
				_context.startActivity(intent);
			}
		});

		return convertView;
	}

}
