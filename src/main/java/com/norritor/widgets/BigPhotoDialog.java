/*
 * Shows one image full screen in a title-less dialog that fills the window, and PhotoView handles
 * the image. The caller sets the address with setImage. Each show passes that address to the
 * shared image loader before the dialog appears, and a tap on the photo or on the area around it
 * hides the dialog.
 */
package com.norritor.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.norritor.R;
import com.norritor.utils.ImageManager;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 大图显示
 * */
public class BigPhotoDialog extends Dialog {

	private PhotoView imgBg;
	private String imgUrl;

	public BigPhotoDialog(Context context) {
		this(context, R.style.AlphDialog);
	}

	public BigPhotoDialog(Context context, int theme) {
		super(context, theme);
		// The content is built in the constructor, so imgBg is set before show or dismiss can use
		// it.
		onCreateView(context);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	private void onCreateView(Context context) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_bigphoto);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		imgBg = (PhotoView) findViewById(R.id.dialogbp_photoview);
		
		imgBg.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				// This calls hide, not dismiss, so the dismiss override below does not run on a
				// tap.
				hide();
			}
		});
		
		((View)imgBg.getParent()).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public void setImage(String url) {
		this.imgUrl = url;
	}

	@Override
	public void show() {
		// The image is loaded again on every show, so a new setImage takes effect the next time
		// the dialog opens.
		ImageManager.imageLoader.displayImage(imgUrl, imgBg, ImageManager.options);
		super.show();
	}
	
	@Override
	public void dismiss() {
		imgBg.destroyDrawingCache();
		super.dismiss();
	}
}
