/*
 * A dialog that shows either a connecting state with jumping text or a network-error state, tied
 * to the context it was built with. show(Context) and dismiss(Context) act only for that same
 * context, and show also accepts null. isDead reports whether a given context differs from the
 * owner. The text animation is restarted on each progress show and stopped on error, on
 * dismiss(Context) and on cancel.
 */
package com.norritor.widgets;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.utils.jumpingbeans.JumpingBeans;

public class NetNoticeDialog extends Dialog{
	public static final int TYPE_PROGRESS = 0;
	public static final int TYPE_ERROR = 1;
	private int mType = TYPE_PROGRESS;
	private Context context;
	
	private ImageView imgBg;
	private TextView textContent;
	private JumpingBeans jumpingBeans;
	
	public NetNoticeDialog(Context context){
		this(context, R.style.AlphDialog);
	}
	
	public NetNoticeDialog(Context context, int theme) {
		super(context, theme);
		onCreateView(context);
		
		// These are the starting values, and setType later changes the touch-outside behaviour per
		// state.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		this.context = context;
	}
	
	public void setType(int type){
		this.mType = type;
		if(type == TYPE_PROGRESS){
			// In the progress state, touching outside does not close the dialog, but
			// setCancelable(true) still lets back cancel it.
			setCanceledOnTouchOutside(false);
			imgBg.setImageResource(R.drawable.bg_net_connetting);
			textContent.setText("努力连接中...");
		}else if(type == TYPE_ERROR){
			setCanceledOnTouchOutside(true);
			stopJumpping();
			imgBg.setImageResource(R.drawable.bg_net_error);
			textContent.setText("网络不给力哦...");
		}
	}
	
	private void stopJumpping(){
		if(jumpingBeans != null){
			jumpingBeans.stopJumping();
			jumpingBeans = null;
		}
	}
	
	private void onCreateView(Context context){
		setContentView(R.layout.dialog_net_notice);
		
		imgBg = (ImageView) findViewById(R.id.dialognn_img_bg);
		textContent = (TextView) findViewById(R.id.dialognn_text_content);
	}
	
	public boolean isDead(Context context){
		// Returns true when the given context is not equal to the one passed to the constructor.
		return !this.context.equals(context);
	}
	
	public void show(Context context) {
		// A null context skips the owner check and the dialog is shown.
		if(context != null && !this.context.equals(context)){
			return;
		}
		if (mType == TYPE_PROGRESS) {
			// Any earlier animation is stopped first so that only one runs, and the new one spans
			// the whole current text.
			stopJumpping();
			jumpingBeans = new JumpingBeans.Builder().makeTextJump(
					textContent, 0, textContent.getText().length()).build();
		}
		show();
	}
	
	public void dismiss(Context context) {
		if(isShowing() && this.context.equals(context)){
			stopJumpping();
			dismiss();
		}
	}
	
	@Override
	public void cancel() {
		// Cancelling through back or an outside touch also stops the animation.
		stopJumpping();
		super.cancel();
	}
}
