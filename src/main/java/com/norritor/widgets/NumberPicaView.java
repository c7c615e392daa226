/*
 * A score picker that inflates ten number labels laid out as two rows of five, and moves a pointer
 * image onto the label under the finger. Down and move events are mapped to a label through a grid
 * computed once from the bounds of the first and last labels. The chosen array index is kept in
 * curretItem, where index 0 is the vnumber_text_10 label and index 9 is vnumber_text_1. When the
 * window gains focus the pointer is placed on the current item, and the confirm button's listener
 * comes from setScoreListener.
 */
package com.norritor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.utils.PhoneUtils;

/**
 * 设置评分
 * 
 */
public class NumberPicaView extends LinearLayout {
	/** 游标距离文字的距离 */
	private int dip10;
	private TextView textViews[];
	/** 分数指示图 */
	private ImageView imgView;
	private Button btnView;
	private View viewBottom;
	/** 表示分数的图片资源 */
	private int resouces[] = { R.drawable.choice_up_number10,
			R.drawable.choice_up_number9, R.drawable.choice_up_number8,
			R.drawable.choice_up_number7, R.drawable.choice_up_number6,
			R.drawable.choice_up_number5, R.drawable.choice_up_number4,
			R.drawable.choice_up_number3, R.drawable.choice_up_number2,
			R.drawable.choice_up_number1 };
	/** 当前分数 */
	private int curretItem = 7;
	private float beginX, beginY;
	private float itemWidth, itemHeight;
	private float endX, endY;

	public NumberPicaView(Context context) {
		super(context);
		init(context);
	}

	public NumberPicaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		dip10 = PhoneUtils.dip2px(context, 10);

		LayoutInflater.from(context).inflate(R.layout.view_numberpicker, this);

		textViews = new TextView[10];
		textViews[0] = (TextView) findViewById(R.id.vnumber_text_10);
		textViews[1] = (TextView) findViewById(R.id.vnumber_text_9);
		textViews[2] = (TextView) findViewById(R.id.vnumber_text_8);
		textViews[3] = (TextView) findViewById(R.id.vnumber_text_7);
		textViews[4] = (TextView) findViewById(R.id.vnumber_text_6);
		textViews[5] = (TextView) findViewById(R.id.vnumber_text_5);
		textViews[6] = (TextView) findViewById(R.id.vnumber_text_4);
		textViews[7] = (TextView) findViewById(R.id.vnumber_text_3);
		textViews[8] = (TextView) findViewById(R.id.vnumber_text_2);
		textViews[9] = (TextView) findViewById(R.id.vnumber_text_1);

		imgView = (ImageView) findViewById(R.id.vnumber_img_choice);
		btnView = (Button) findViewById(R.id.vnumber_btn_comfirm);
		viewBottom = findViewById(R.id.vnumber_view_bottom);
	}

	/** 设置确认按钮的监听器 */
	public void setScoreListener(OnClickListener listener) {
		btnView.setOnClickListener(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// y is made relative to viewBottom's top so that it is compared in the same frame as
			// the labels' getTop values.
			onTouche(event.getX(), event.getY() - viewBottom.getTop());
			break;
		case MotionEvent.ACTION_MOVE:
			onTouche(event.getX(), event.getY() - viewBottom.getTop());
			break;
		case MotionEvent.ACTION_UP:
			// Returning true consumes the whole gesture, so move events keep arriving after the
			// down event.
			performClick();
		}
		return true;
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/** 确定游标所属哪个数字 */
	private void onTouche(float x, float y) {
		View touchView = getTouchView(x, y);

		if (touchView != null) {
			// 更新游标
			setCurrItem(touchView);
		}
	}

	/** 设置游标 */
	private void setCurrItem(View touchView) {
		int positionLeft = touchView.getLeft();
		int positionBottom = touchView.getBottom();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
		// The pointer sits 12 dp above the label's bottom and starts 20 dp left of the label. With
		// dip10 = 20 px that is bottom + 24 and left − 40.
		lp.bottomMargin = positionBottom + 6*dip10/5;
		lp.leftMargin = positionLeft - 2 * dip10;
		imgView.setLayoutParams(lp);
		// The drawable is chosen by curretItem, which getTouchView has just set.
		imgView.setImageResource(resouces[curretItem]);
	}

	/** 返回touch点所处的textview */
	private View getTouchView(float x, float y) {
		View view = null, view1 = null;
		// beginX equal to 0 means the grid has not been computed yet. Bounds are read on the first
		// touch, after layout has given the labels real positions.
		if (beginX == 0) {
			beginX = textViews[0].getLeft();
			beginY = textViews[0].getTop();
			itemWidth = textViews[0].getWidth();
			itemHeight = textViews[0].getHeight();

			endX = textViews[9].getLeft() + itemWidth;
			endY = textViews[9].getTop() + itemHeight;

			// 计算偏移量
			itemWidth = (endX - beginX) / 5;
			itemHeight = (endY - beginY) / 2;
		}

		// A touch outside the grid returns null, and onTouche then leaves the pointer where it is.
		if (x < beginX || x > endX || y < beginY || y > endY) {
			return view;
		}

		int positionX = (int) ((x - beginX) / itemWidth);
		int positionY = (int) ((y - beginY) / itemHeight);

		// This rejects touches exactly on the right or bottom edge, where the index would reach 5
		// or 2.
		if (positionX > 4 || positionY > 1) {
			return view;
		}

		// The loop walks left through the first-row labels. If the touch is below a label's row, i
		// += 6 followed by the loop's i-- jumps to the same column in the second row. For example,
		// with 100 px labels from x 0, a touch at x 250 in the second row checks index 2, then 7,
		// and picks 7.
		for (int i = positionX; i >= 0; i--) {
			view1 = textViews[i];

			if (view1.getLeft() > x) {
				continue;
			} else if (view1.getTop() + itemHeight < y) {
				i += 6;
				continue;
			}

			curretItem = i;
			// The label returned is the one in the same column of the other row, and
			// onWindowFocusChanged uses the same (i + 5) % 10 pairing.
			return textViews[(i + 5) % 10];
		}

		// If the loop ends without a match, the last label checked is returned and curretItem is
		// left unchanged.
		return view1;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus){
			// The initial curretItem of 7 places the pointer for the score 3.
			setCurrItem(textViews[(curretItem + 5) % 10]);
		}
	}

	/** 当前分数 */
	public int getCurrItem() {
		return curretItem;
	}
}
