/*
 * Lists system notices: setData hands in the notice beans, and getView builds each row with a type
 * icon, the time, the sender's avatar and trimmed nickname, the message text and an optional
 * thumbnail. setData must be called before the list asks for its count, because the list is null
 * until then. No items or ids are exposed: getItem gives null and getItemId gives 0 for every row.
 */
package com.norritor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.bean.json.SystemMsgItemBean;
import com.norritor.utils.ImageManager;
import com.norritor.widgets.HeaderView;
import com.norritor.widgets.SmallImageView;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter
{
	private List<SystemMsgItemBean> msgList;
	private Context _context;
	protected LayoutInflater mInflater;
	
	public NoticeListAdapter(Context context)
	{
		_context = context;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return msgList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	/**
	 * Keeps the caller's list as it is and does not notify the list view itself.
	 */
	public void setData(List<SystemMsgItemBean> list)
	{
		msgList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// a fresh row each time: the icons and the thumbnail below are only ever added, never cleared
		convertView = mInflater.inflate(R.layout.notice_item, parent, false);
		
		SystemMsgItemBean msg = msgList.get(position);	//message item

		// Types 1 and 4 both show the reply icon, type 2 the praise icon and type 3 the follow
		// icon; any other type shows none.
		switch(msg.type)
		{
		case 1:	//reply
			{
				ImageView typeIcon = ((ImageView) convertView.findViewById(R.id.reply_icon));
				typeIcon.setVisibility(View.VISIBLE);
			}
			break;
		case 2: //praise
			{
				ImageView typeIcon = ((ImageView) convertView.findViewById(R.id.praise_icon));
				typeIcon.setVisibility(View.VISIBLE);
			}
			break;
		case 3: //follow
			{
				ImageView typeIcon = ((ImageView) convertView.findViewById(R.id.follow_icon));
				typeIcon.setVisibility(View.VISIBLE);
			}
			break;
		case 4:	//reply
			{
				ImageView typeIcon = ((ImageView) convertView.findViewById(R.id.reply_icon));
				typeIcon.setVisibility(View.VISIBLE);
			}
			break;
		}

		TextView time_text = ((TextView) convertView.findViewById(R.id.time_text));
		time_text.setText(msg.createTime);
		
		// The HeaderView gets the member bean, and the avatar is loaded into the HeaderView's
		// inner image view.
		HeaderView headerView = ((HeaderView) convertView.findViewById(R.id.aqr_img_avatar));
		headerView.setUserBean(msg.member);
		ImageManager.imageLoader.displayImage(msg.member.avatar, headerView.getImageView(), ImageManager.options);
		
		TextView nickname_text = ((TextView) convertView.findViewById(R.id.nickname_text));
		// Names longer than seven characters are shown cut to seven plus "...", e.g. "abcdefghij"
		// as "abcdefg..."; the bean keeps the whole name for the profile the avatar opens.
		nickname_text.setText(msg.member.nickname.length() > 7 ? msg.member.nickname.substring(0, 7) + "..." : msg.member.nickname);
		
		TextView notice_text = ((TextView) convertView.findViewById(R.id.notice_text));
		notice_text.setText(msg.message);
		
		SmallImageView photo_image = ((SmallImageView) convertView.findViewById(R.id.photo_image));
		// Notices without an image leave the thumbnail view as the layout inflated it.
		if( msg.image != null )
			photo_image.setImageBean(msg.image);
		
		return convertView;
	}
}
