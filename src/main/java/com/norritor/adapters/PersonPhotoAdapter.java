/*
 * Shows a person's photos, each row with a score, a voice button, like, dislike and comment
 * counts, a time and a delete button. getView stores the row position in the tags of the delete
 * and voice views and registers the adapter itself as their click listener; onClick reads that tag
 * back to find the photo. A delete tap goes to the PersonFragment given through setParent, so
 * setParent must run before any delete tap. A voice tap plays through a VoiceTask, and removeItem
 * drops a photo and refreshes the list.
 */
package com.norritor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.bean.json.ImageItemBean;
import com.norritor.fragments.PersonFragment;
import com.norritor.tasks.VoiceTask;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.MediaPlayUtils;
import com.norritor.widgets.TasksCompletedView;

import java.util.List;

public class PersonPhotoAdapter extends MyBaseAdapter<ImageItemBean> implements View.OnClickListener {
	/**
	 * Decides only whether the delete button shows; it stays true until setSelf says otherwise.
	 */
	private boolean isSelf = true;
	private PersonFragment pf;
	// 添加播放语音
	private MediaPlayUtils mediaPlayUtils;
	private VoiceTask voiceTask;

	public PersonPhotoAdapter(Context context, List<ImageItemBean> mList) {
		super(context, mList);
	}

	public void setSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}

	public void removeItem(int position) {
		// Positions outside the list are ignored, and the list is not refreshed in that case.
		if (position >= 0 && position < mList.size()) {
			mList.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A view without a holder tag is inflated fresh rather than reused.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.i_person_photos, parent, false);
			holder = new Holder();
			holder.imgPhoto = (ImageView) convertView.findViewById(R.id.i_pp_img_photo);
			holder.textVoice = (TextView) convertView.findViewById(R.id.i_pp_text_voice);
			holder.textLike = (TextView) convertView.findViewById(R.id.i_pp_text_like);
			holder.textHat = (TextView) convertView.findViewById(R.id.i_pp_text_hat);
			holder.textComm = (TextView) convertView.findViewById(R.id.i_pp_text_comm);
			holder.textTime = (TextView) convertView.findViewById(R.id.i_pp_text_time);
			holder.textInt = (TextView) convertView.findViewById(R.id.i_pp_text_int);
			holder.textDim = (TextView) convertView.findViewById(R.id.i_pp_text_dim);
			holder.textOne = (TextView) convertView.findViewById(R.id.i_pp_text_one);
			holder.btnDelete = (Button) convertView.findViewById(R.id.i_pp_btn_delete);
			holder.viewScore = convertView.findViewById(R.id.i_pp_view_score);
			holder.mTasksView = (TasksCompletedView) convertView.findViewById(R.id.tasks_view);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageItemBean photo = mList.get(position);

		GeneralUtils.setScoreData(photo.averageFeel, holder.textInt, holder.textDim, holder.textOne);
		GeneralUtils.setVoiceView(null, holder.textVoice, photo.voiceTime, photo.voice);
		holder.textLike.setText(photo.totalLike + "");
		holder.textHat.setText(photo.totalDislike + "");
		holder.textComm.setText(photo.totalComment);
		holder.textTime.setText(photo.createTime);
		// The tags are reset on each bind because a recycled row's views would otherwise point at
		// the position they showed before.
		holder.btnDelete.setTag(position);
		holder.textVoice.setTag(position);
		holder.btnDelete.setOnClickListener(this);
		holder.textVoice.setOnClickListener(this);
		ImageManager.imageLoader.displayImage(photo.image.origin.url, holder.imgPhoto, ImageManager.options);
		// INVISIBLE keeps the button's space, so rows line up the same way for the viewer's own
		// photos and for other people's.
		if (isSelf) {
			holder.btnDelete.setVisibility(View.VISIBLE);
		} else {
			holder.btnDelete.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView gives the position, and mList.get reads whatever photo is at that
		// position now.
		int position = (Integer) v.getTag();
		final ImageItemBean imageItemBean = mList.get(position);
		// 点击删除
		if (v.getId() == R.id.i_pp_btn_delete) {
			pf.deleteImage(imageItemBean.id, position);
		}
		// 点击播放
		else if (v.getId() == R.id.i_pp_text_voice) {
			// voiceTime is a decimal string that is truncated to whole seconds; for example, "3.8"
			// gives 3.
			int vTime = (int) Float.parseFloat(imageItemBean.voiceTime);
			// Each tap makes a VoiceTask bound to this tap's TextView and duration; it stops the
			// countdown of the one before.
			voiceTask = new VoiceTask((TextView) v, null, vTime, mediaPlayUtils);
			voiceTask.playVoice(imageItemBean);
		}
	}

	public void setParent(PersonFragment personFragment) {
		this.pf = personFragment;
	}

	private static class Holder {
		public ImageView imgPhoto;
		public TextView textVoice;
		public TextView textLike;
		public TextView textHat;
		public TextView textComm;
		public TextView textTime;
		public TextView textInt;
		public TextView textDim;
		public TextView textOne;
		public Button btnDelete;
		public View viewScore;
		public TasksCompletedView mTasksView;
	}
}
