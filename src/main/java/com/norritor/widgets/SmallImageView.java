/*
 * Shows the small image of an IdImageBean and, when that image is tapped, asks the server for the
 * image's detail as request type 2 through HttpUtils, with this view as the listener; onReponse
 * then opens ScoreActivity with the result. setImageBean has to run before a tap, since onClick
 * reads the stored bean.
 */
package com.norritor.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norritor.ScoreActivity;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.IdImageBean;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SmallImageView extends RelativeLayout implements View.OnClickListener, HttpUtils.ResponseListener {

	private IdImageBean idImageBean;
	private ImageView imageView;

	public SmallImageView(Context context) {
		super(context);
	}

	public SmallImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmallImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onClick(View v) {
		String imageId = idImageBean.id+"";
		if (imageId != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("imageId", imageId));
			// Type 2 is the value onReponse checks, so replies to other request types are ignored
			// there.
			HttpUtils.post(getContext(), 2, params, this);
		}
	}
	
	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType, String body, Object responseBean) {
		// Only a detail the server gave opens the screen; a refusal has shown its message.
		// responseBean is cast to FetchListItemBean and passed under the key image_item.
		if (requestType == 2 && isSuccess && resCode == 0) {
			Intent intent = new Intent(getContext(), ScoreActivity.class);
			intent.putExtra("image_item", (FetchListItemBean)responseBean);
			getContext().startActivity(intent);
		}
	}

	/**
	 * Each call adds another ImageView child on top of any earlier ones.
	 */
	public void setImageBean(IdImageBean idImage) {
		this.idImageBean = idImage;
		imageView = new ImageView(getContext());
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageView.setOnClickListener(this);
		addView(imageView);
		// Loads the small URL into the child through the shared loader and options.
		ImageManager.imageLoader.displayImage(idImage.image.small.url, imageView, ImageManager.options);
	}
	
}
