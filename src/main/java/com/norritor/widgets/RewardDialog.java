package com.norritor.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norritor.R;

/**
 * A login reward dialog with seven day buttons in two rows. The row heights are set from the first
 * button's width once it has been laid out, and the buttons for days before the given day get
 * different backgrounds. The constructor starts a chain of ViewTask runs that repeats until the
 * first button has a height, then resizes the rows. Tapping the background view dismisses the
 * dialog.
 */
public class RewardDialog extends Dialog{
	private LinearLayout linReward1, linReward2;
	/** 各天的奖励 */
	private Button [] btnRewards;
	private int [] rewardRes = {
			R.drawable.reward_2_normal,
			R.drawable.reward_3_normal,
			R.drawable.reward_4_normal,
			R.drawable.reward_5_normal,
			R.drawable.reward_6_normal,
			R.drawable.reward_7_normal,
	};
	
	public RewardDialog(Context context){
		this(context, R.style.AlphDialog);
	}
	
	public RewardDialog(Context context, int theme) {
		super(context, theme);
		onCreateView(context);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		// onCreateView must already have filled btnRewards, since its first button is the view the
		// resize waits for.
		new ViewTask().execute(btnRewards[0]);
	}
	
	/** 等待按钮完成布局后再调整尺寸 */
	class ViewTask extends AsyncTask<View, Void, View>{

		@Override
		protected View doInBackground(View... params) {
			System.out.println(0);
			// The background step only hands the view back. onPostExecute runs on the UI thread,
			// where the view's size can be read.
			return params[0];
		}
		
		@Override
		protected void onPostExecute(View result) {
			// While the button has no height yet, another task is started, giving layout one more
			// round trip before the next check.
			if(result.getHeight() <= 0){
				new ViewTask().execute(result);
			}else{
				reSizeView(result);
			}
		}
	}
	
	private void reSizeView(View v){
		int itemWidth = v.getWidth();
		// The height keeps a 130:177 width-to-height ratio, so 130 px gives 177 px and 260 px
		// gives 354 px.
		int newHeight = itemWidth*177/130;
		
		RelativeLayout.LayoutParams lpLin1 = (RelativeLayout.LayoutParams) linReward1.getLayoutParams();
		RelativeLayout.LayoutParams lpLin2 = (RelativeLayout.LayoutParams) linReward2.getLayoutParams();
		
		lpLin1.height  = newHeight;
		// The second row is inset by half a button width on each side.
		lpLin2.leftMargin = lpLin2.rightMargin = itemWidth/2;
		lpLin2.height  = newHeight;
		
		linReward1.setLayoutParams(lpLin1);
		linReward2.setLayoutParams(lpLin2);
	}
	
	private void onCreateView(Context context){
		btnRewards = new Button[7];
		
		setContentView(R.layout.dialog_loginreward);
		
		btnRewards[0] = (Button) findViewById(R.id.loginreward_btn_1);
		btnRewards[1] = (Button) findViewById(R.id.loginreward_btn_2);
		btnRewards[2] = (Button) findViewById(R.id.loginreward_btn_3);
		btnRewards[3] = (Button) findViewById(R.id.loginreward_btn_4);
		btnRewards[4] = (Button) findViewById(R.id.loginreward_btn_5);
		btnRewards[5] = (Button) findViewById(R.id.loginreward_btn_6);
		btnRewards[6] = (Button) findViewById(R.id.loginreward_btn_7);
		
		linReward1 = (LinearLayout) findViewById(R.id.loginreward_lin_1);
		linReward2 = (LinearLayout) findViewById(R.id.loginreward_lin_2);
		
		findViewById(R.id.loginreward_bg).setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
	}
	
	public void setRewordDay(int day){
		// Days outside 1 to 7 leave the buttons unchanged.
		if(day < 1 || day > 7){
			return;
		}
		
		// For day d, buttons 1 to d − 1 get rewardRes[i − 1] and button 0 is never changed. For
		// example, day 3 sets buttons 1 and 2 to reward_2_normal and reward_3_normal.
		for(int i = 1; i < day; i++){
			btnRewards[i].setBackgroundResource(rewardRes[i-1]);
		}
	}
}
