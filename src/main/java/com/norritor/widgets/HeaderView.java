/*
 * A RelativeLayout that shows a full-size circular avatar with a small badge TextView pinned to
 * its bottom-right corner, where the badge is hidden, shows "V", or shows a numeric score
 * depending on the type. Both constructors build the two children through createView first. The
 * attribute constructor then reads type, score, VIP flag, badge text size and avatar drawable from
 * XML, and only then calls init, which sizes the avatar, applies the type and adds both children.
 * A click opens the user detail screen for a set user other than the member_id kept in shared
 * preferences, then forwards to any outside listener. When the view is attached, the badge is
 * resized from the layout params.
 */
package com.norritor.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.UserDetailActivity;
import com.norritor.bean.json.UserBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.PhoneUtils;
import com.norritor.utils.SharedPreferencesUtils;

/**
 * 头像布局</br> 包括头像和右下角可选置
 * 
 */
public class HeaderView extends RelativeLayout implements View.OnClickListener {
	/** 无，默认 */
	public static final int TYPE_NONE = 0;
	/** VIP */
	public static final int TYPE_VIP = 1;
	/** 分数 */
	public static final int TYPE_SCORE = 2;

	private static final int DEFAULT_TYPE = TYPE_NONE;
	private static final int DEFAULT_TEXTSIZE = 20;
	private static final int DEFAULT_SCORE = 8;
	private static final boolean DEFAULT_VIP = false;
	/** 布局的宽高 */
	private int WIDTH, HEIGHT;
	/** 分数提示距离右侧大小 */
	private int dip10;

	private CircleImageView imgHead;
	private TextView textSub;
	/** 分数提示的字体大小 */
	private int textSize = DEFAULT_TEXTSIZE;
	/** 当前分数 */
	private int score = DEFAULT_SCORE;
	/** 是否是VIP */
	private boolean isVIP = DEFAULT_VIP;
	/** 用户信息 */
	private UserBean user;
	
	/** 显示的类型 */
	private int type = DEFAULT_TYPE;
	private OnClickListener listener;

	public HeaderView(Context context) {
		super(context);
		createView();
		init();
	}

	public HeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createView();
		// ================加载属性================
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.headView, defStyle, 0);
		// textSub already exists at this point, so the setType call inside init can apply the type
		// read here.
		type = array.getInt(R.styleable.headView_headView_type, DEFAULT_TYPE);
		if (array.hasValue(R.styleable.headView_headView_socre)) {
			score = array.getInteger(R.styleable.headView_headView_socre, DEFAULT_SCORE);// 整型的分
		}
		if (array.hasValue(R.styleable.headView_headView_isVIP)) {
			isVIP = array.getBoolean(R.styleable.headView_headView_isVIP, DEFAULT_VIP);
		}

		// When the attribute is absent, DEFAULT_TEXTSIZE (20) comes back raw, but the badge is not
		// resized below, so it keeps the 20 sp that createTextSub set.
		textSize = array.getDimensionPixelSize(R.styleable.headView_headView_textSize, DEFAULT_TEXTSIZE);
		// The badge was built with the default size before the attributes were read.
		if (array.hasValue(R.styleable.headView_headView_textSize)) {
			// PX is used because getDimensionPixelSize has already converted the XML value into
			// pixels.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		Drawable heading = array.getDrawable(R.styleable.headView_headView_src);
		if(heading != null){
			// This works only because createView has already created imgHead.
			setImageDrawable(heading);
		}
		array.recycle();
		// ================就绪================
		init();
	}

	/** 创建布局 */
	private void createView() {
		// 创建头像
		imgHead = new CircleImageView(getContext());

		// 一个用来显示是否VIP或者其它类型
		createTextSub();
	}

	/**
	 * Must run after createView, since it uses both imgHead and textSub.
	 */
	private void init() {
		imgHead.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setType(type);

		addView(imgHead);
		// textSub is added after imgHead, so it is drawn on top of the avatar.
		addView(textSub);

		// The view registers itself as its own click listener, and the override of
		// setOnClickListener keeps it that way.
		super.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 点击他人头像时打开用户详情
		if (user != null) {
			// If no member_id is stored, the default 0 is used as the current id.
			int uid = (Integer) SharedPreferencesUtils.getParam(getContext(),
					"member_id", 0);
			// Clicking your own avatar returns here, so the outside listener is not called either.
			if (uid == user.memberId) {
				return;
			}
			
			// The clickhead action is written to the database before the detail screen opens.
			DatabaseUtils.updateAction2DB(getContext(), new ParametersBean(Actions.clickhead));
			
			// 打开新界面查看用户信息
			Intent intent = new Intent(getContext(), UserDetailActivity.class);
			intent.putExtra("user", user);
			getContext().startActivity(intent);
		}
		
		// The outside listener also runs when no user is set.
		if(listener != null){
			listener.onClick(v);
		}
	}

	/** 设置用户信息 */
	public void setUserBean(UserBean user) {
		this.user = user;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// This view is re-registered instead of l, and l is only kept for forwarding from onClick.
		super.setOnClickListener(this);
		listener = l;
	}

	/**
	 * 设置尺寸
	 * 
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		// A view already placed keeps its parent's own params type, which the parent casts to.
		ViewGroup.LayoutParams lp = getLayoutParams() != null ? getLayoutParams() : new ViewGroup.LayoutParams(width, height);
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}

	/** 返回图片控件 */
	public ImageView getImageView() {
		return imgHead;
	}

	/** 设置显示类型 */
	public void setType(int type) {
		// GONE frees the badge's layout space, while setVIP(false) uses INVISIBLE. Any type other
		// than 1 or 2 changes nothing.
		if (type == TYPE_NONE) {
			if (textSub != null) {
				textSub.setVisibility(View.GONE);
			}
		} else {
			if(textSub == null){
				createTextSub();
			}
			if (type == TYPE_SCORE) {
				textSub.setVisibility(View.VISIBLE);
				textSub.setText(score + "");
			} else if (type == TYPE_VIP) {
				setVIP(isVIP);
			}
		}
	}

	/** 创建提示view */
	private void createTextSub() {
		// The right margin is half of 10 dp; at density 2 that is 20 px, giving a 10 px margin
		// until onAttachedToWindow replaces it.
		dip10 = PhoneUtils.dip2px(getContext(), 10);

		textSub = new TextView(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);// 位于下方
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);// 位于右侧
		lp.rightMargin = dip10 / 2;
		textSub.setLayoutParams(lp);
		textSub.setTextColor(Color.WHITE);
		// The one-argument TextView.setTextSize treats the value as sp.
		textSub.setTextSize(textSize);
		textSub.setGravity(Gravity.CENTER);
		textSub.setBackgroundResource(R.drawable.ovil_red);
	}

	/** 设置提示内容字体 */
	public void setTextTypeface(Typeface tf) {
		textSub.setTypeface(tf);
	}

	/** 直接设置字体大小 */
	public void setTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/** 设置文字大小 */
	public void setTextSize(int unit, float size) {
		textSub.setTextSize(unit, size);
	}

	/** 设置分数 */
	public void setScore(int score) {
		this.score = score;
		textSub.setText(score + "");

		invalidate();
	}

	/** 设置是否VIP */
	public void setVIP(boolean isVIP) {
		this.isVIP = isVIP;

		// VIP shows "V" in the same badge, replacing any score text.
		if (isVIP) {
			textSub.setVisibility(VISIBLE);
			textSub.setText("V");
		} else {
			textSub.setVisibility(INVISIBLE);
		}
	}

	public void setImageBitmap(Bitmap bm) {
		imgHead.setImageBitmap(bm);
	}

	public void setImageDrawable(Drawable drawable) {
		imgHead.setImageDrawable(drawable);
	}

	public void setImageResource(int resId) {
		imgHead.setImageResource(resId);
	}

	public void setImageURI(Uri uri) {
		imgHead.setImageURI(uri);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The width and height are used as exact pixel sizes, such as those given through setSize.
		ViewGroup.LayoutParams lp = getLayoutParams();
		WIDTH = lp.width;
		HEIGHT = lp.height;

		LayoutParams tLP = (LayoutParams) textSub.getLayoutParams();
		// For scores 0 to 9 the badge gets a fixed size. With setSize(80, 80) that is 80*3/8 = 30
		// px square, and 80/15 = 5 px of right margin. Other scores keep the current badge size.
		if (score < 10) {
			tLP.width = WIDTH * 3 / 8;
			tLP.height = HEIGHT * 3 / 8;
		}

		tLP.rightMargin = WIDTH / 15;
	}
}
