/*
 * Shows one feed item (a photo with its author's avatar, level, sex, follow state, score, voice
 * clip and comment count) and turns taps on it into logged actions, network requests and listener
 * callbacks. setData stores the item and calls setDatas, which redraws every widget from the
 * item's fields; the same redraw runs again after each rating reply. Rating, following and sharing
 * post requests through HttpUtils with this view as the response listener, and onReponse routes
 * replies by request type, 5 for follow and 34 for rating. The item object is shared state: clicks
 * and replies change its counters, feel and follow fields in place, so later redraws and any
 * caller of getFetchItem see those changes.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.ImageItemBean;
import com.norritor.bean.json.UserBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.tasks.VoiceTask;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.MediaPlayUtils;
import com.norritor.utils.OS;
import com.norritor.utils.PhoneUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户图片整体显示View
 */
public class UserPhotoView extends LinearLayout implements View.OnClickListener, HttpUtils.ResponseListener {

    /**
     * Ring handed to the VoiceTask, which draws playback progress on it.
     */
    private TasksCompletedView viewVCircle;// 语音圆
    private ImageView imgPhoto;// 照片
    private TextView textVoice;// 语音
    private View viewScore;// 分数
    private HeaderView imgHead;
    private ImageView imgSex;// 性别图标
    private View viewVoice, viewComm, viewShare;
    private TextView textLevel, textName, textComm, textInt, textDim, textOne,
            textTime;
    private Button btnFollow, btnLike, btnHat;// 关注、喜欢、一般
    /**
     * Ring showing the rating; hidden until setDatas finds a rating or onFeelClick starts one.
     */
    private TasksCompletedView viewCircle;
    /**
     * Item being shown; nearly every click handler dereferences it, so setData or setFetch must
     * run before the user can tap.
     */
    private FetchListItemBean fetch;
    private UserBean mUser;
    /**
     * Rating carried by the last request sent; onAddFeelResponse reads it back when the reply
     * arrives to decide which value to store or which counter to roll back.
     */
    private int feel;
    private OnPhotoListener mPhotoListener;
    private OnFeelClickListener mFeelListener;
    private OnCommClickListener mCommListener;

    /**
     * Passed as is to each VoiceTask built in onVoiceClick.
     */
    private MediaPlayUtils mediaPlayUtils;
    /**
     * Built lazily on the first voice tap and reused for later taps on the same item.
     */
    private VoiceTask mVoiceTask;

    /**
     * Both constructors call init, so the child views exist however the view is created.
     */
    public UserPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserPhotoView(Context context) {
        super(context);
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        // With attachToRoot true the layout's children are added straight into this LinearLayout
        // and the returned view is this view itself, so the lookups below search its children.
        View v = LayoutInflater.from(getContext()).inflate(
                R.layout.view_user_photo_detail, this, true);
        imgHead = (HeaderView) v.findViewById(R.id.vupd_img_head);
        imgSex = (ImageView) v.findViewById(R.id.vupd_img_sex);
        imgPhoto = (ImageView) v.findViewById(R.id.vupd_img_photo);
        textLevel = (TextView) v.findViewById(R.id.vupd_text_level);
        textVoice = (TextView) v.findViewById(R.id.vupd_text_voice);
        textName = (TextView) v.findViewById(R.id.vupd_text_name);
        textComm = (TextView) v.findViewById(R.id.vupd_text_comment);
        textInt = (TextView) v.findViewById(R.id.vupd_text_int);
        textDim = (TextView) v.findViewById(R.id.vupd_text_dim);
        textOne = (TextView) v.findViewById(R.id.vupd_text_one);
        textTime = (TextView) v.findViewById(R.id.vupd_text_time);
        btnFollow = (Button) v.findViewById(R.id.vupd_btn_follow);
        btnLike = (Button) v.findViewById(R.id.vupd_btn_like);
        btnHat = (Button) v.findViewById(R.id.vupd_btn_hat);
        viewVoice = v.findViewById(R.id.vupd_view_voice);
        viewComm = v.findViewById(R.id.vupd_view_comment);
        viewShare = v.findViewById(R.id.vupd_view_share);
        viewScore = v.findViewById(R.id.vupd_view_score);
        viewVCircle = (TasksCompletedView) v.findViewById(R.id.vupd_view_vcircle);
        viewCircle = (TasksCompletedView) v.findViewById(R.id.vupd_view_circle);

        // All clickable children share onClick, which dispatches on the view id.
        imgPhoto.setOnClickListener(this);
        textVoice.setOnClickListener(this);
        btnFollow.setOnClickListener(this);
        btnLike.setOnClickListener(this);
        btnHat.setOnClickListener(this);
        viewComm.setOnClickListener(this);
        viewShare.setOnClickListener(this);
        viewScore.setOnClickListener(this);

        // The layout preview cannot load assets, so the font is set in the running app only.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/ERASMD.ttf");
            textInt.setTypeface(tf);
            textDim.setTypeface(tf);
        }

        // Children stack top to bottom; addDiving appends below them.
        setOrientation(LinearLayout.VERTICAL);

        viewCircle.setVisibility(View.INVISIBLE);

    }

    /**
     * Replaces the shown item and user, then redraws everything from the new item.
     */
    public void setData(FetchListItemBean fetch, UserBean u) {
        this.fetch = fetch;
        mUser = u;
        // The next voice click builds a task with this item's duration.
        mVoiceTask = null;
        setDatas();
    }

    /**
     * Appends a 10dp strip in the background color below the content as a divider; each call adds
     * another strip.
     */
    public void addDiving() {
        View v = new View(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                PhoneUtils.dip2px(getContext(), 10));
        v.setBackgroundColor(getResources().getColor(R.color.background));
        v.setLayoutParams(lp);
        addView(v);
    }

    /**
     * Returns the same object that is shown, including any in-place changes made by clicks and
     * replies.
     */
    public FetchListItemBean getFetchItem() {
        return fetch;
    }

    public void setOnFeelListener(OnFeelClickListener l) {
        mFeelListener = l;
    }

    public void setOnCommListener(OnCommClickListener l) {
        mCommListener = l;
    }

    public void setOnPhotoListener(OnPhotoListener l) {
        mPhotoListener = l;
    }

    /**
     * Does nothing when no item is set; otherwise expects both image and member to be non-null.
     */
    private void setDatas() {
        if (fetch != null) {
            int isScore = fetch.image.isScore;// 是否给过分
            // An item without image data shows the empty-image placeholder.
            ImageManager.imageLoader.displayImage(fetch.image.image != null ? fetch.image.image.origin.url : null,
                    imgPhoto, ImageManager.options);
            ImageManager.imageLoader.displayImage(fetch.member.avatar,
                    imgHead.getImageView(), ImageManager.options);
            imgHead.setUserBean(fetch.member);

            GeneralUtils.setSexText(imgSex, fetch.member.sex);
            GeneralUtils.setLevelText(textLevel, fetch.member.exp);
            GeneralUtils.getTextByFollow(fetch.member.follow, btnFollow);
            GeneralUtils.setScoreData(fetch.image.averageFeel, textInt,
                    textDim, textOne);
            GeneralUtils.setVoiceView(viewVoice, textVoice,
                    fetch.image.voiceTime, fetch.image.voice);
            GeneralUtils.setTotalCommText(textComm, fetch.image.totalComment);

            textName.setText(fetch.member.nickname);
            textTime.setText(fetch.image.createTime);

            // The default is written into the item after the score text was already set, so it
            // only shows on the next redraw.
            if (TextUtils.isEmpty(fetch.image.averageFeel))
                fetch.image.averageFeel = "6.0";

            // Example: feel 1 gives a full orange-red ring with the like and hat buttons hidden;
            // feel 2 gives a full black ring; any other value, such as 0, leaves the ring hidden
            // and shows both buttons.
            if (fetch.image.feel == 1) {
                viewCircle.setVisibility(View.VISIBLE);
                viewCircle.setProgress(100);
                viewCircle.setRingColor(getResources().getColor(R.color.orange_red));
                btnLike.setVisibility(View.INVISIBLE);
                btnHat.setVisibility(View.INVISIBLE);
            } else if (fetch.image.feel == 2) {
                viewCircle.setVisibility(View.VISIBLE);
                viewCircle.setProgress(100);
                viewCircle.setRingColor(Color.BLACK);
                btnLike.setVisibility(View.INVISIBLE);
                btnHat.setVisibility(View.INVISIBLE);
            } else {
                viewCircle.setVisibility(View.INVISIBLE);
                btnLike.setVisibility(View.VISIBLE);
                btnHat.setVisibility(View.VISIBLE);
            }

            // Colors the score digits by rating; onFeelClick makes the same call for immediate
            // feedback before the reply.
            GeneralUtils
                    .setFeelColor(fetch.image.feel, textDim, textInt);

        }

    }

    @Override
    public void onClick(View v) {
        // Ids not listed here, such as the score view, are ignored.
        switch (v.getId()) {
            case R.id.vupd_btn_follow:
                // XOR with 1 toggles 0 to 1 and 1 to 0, sent with type 1; state 3 sends type 2
                // with status 0; any other state sends nothing.
                switch (fetch.member.follow) {
                    case 0:
                    case 1:
                        follow(1, fetch.member.follow ^ 1);
                        break;
                    case 3:
                        follow(2, 0);
                        break;
                }
                break;
            case R.id.vupd_img_photo:
                // Each tap is logged to the local database before the listener is called.
                DatabaseUtils.updateAction2DB(getContext(), new ParametersBean(
                        Actions.clickPicture));

                if (mPhotoListener != null) {
                    mPhotoListener.onPhotoClick(this);
                }
                break;
            case R.id.vupd_text_voice:
                onVoiceClick(v);
                break;
            case R.id.vupd_view_share:
                onShareClick();
                break;
            case R.id.vupd_view_comment:
                DatabaseUtils.updateAction2DB(getContext(), new ParametersBean(
                        Actions.clickComment));

                if (mCommListener != null)
                    mCommListener.onCommClick(this);
                break;
            case R.id.vupd_btn_hat:// 2
                onFeelClick(2);
                break;
            case R.id.vupd_btn_like:// 1
                onFeelClick(1);
                break;
        }
    }

    /**
     * 喜欢或不喜欢
     */
    private void onFeelClick(int feel) {
        // The score view stays disabled until a CircleThread started with progress 0 enables it
        // again.
        viewScore.setEnabled(false);
        // Counters rise when the request is sent; onAddFeelResponse takes them back on a failure.
        if (feel == 1)
            fetch.image.totalLike++;
        else
            fetch.image.totalDislike++;

        DatabaseUtils.updateAction2DB(getContext(), new ParametersBean(
                Actions.clickScore));

        // Hidden at once so the item can't be rated again while waiting; since feel is unchanged
        // on failure, the redraw there shows them again.
        btnLike.setVisibility(View.INVISIBLE);
        btnHat.setVisibility(View.INVISIBLE);

        // Sends the request and stores the rating in the field before the animation starts.
        onStartClick(feel);
        GeneralUtils.setFeelColor(feel, textDim,
                textInt);
        textOne.setVisibility(View.INVISIBLE);
        viewCircle.setProgress(0);
        viewCircle.setVisibility(View.VISIBLE);
        // A like spins the ring clockwise, a hat spins it anticlockwise.
        viewCircle.setDirection(feel == 1 ? TasksCompletedView.Direction.Clockwise
                : TasksCompletedView.Direction.Anticlockwise);
        viewCircle.setRingColor(feel == 1 ? Color.parseColor("#ffef3c28")
                : Color.BLACK);
        // Animates 0 to 100 in steps of 5 every 50 ms: 21 frames, about a second.
        new CircleThread(100).start();
    }


    /**
     * The context is cast to Activity, so this view must be created with an Activity context. The
     * QZone and Tencent platforms are removed from the share panel on every tap.
     */
    private void onShareClick() {
        DatabaseUtils.updateAction2DB(getContext(), new ParametersBean(
                Actions.clickShare));
        Activity activity = (Activity) getContext();
        GeneralUtils.initShare(activity, fetch.image);
        UMSocialService mController = UMServiceFactory
                .getUMSocialService("com.umeng.share");
        mController.getConfig().removePlatform(SHARE_MEDIA.QZONE,
                SHARE_MEDIA.TENCENT);

        mController.openShare(activity, new SocializeListeners.SnsPostListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode,
                                   SocializeEntity entity) {
                // Only code 200 counts as success, and only then is the server told about the
                // share.
                if (eCode == 200) {
                    share();
                    ToastUtil.showToast(getContext(), "分享成功");
                } else {
                    ToastUtil.showToast(getContext(), "分享失败");
                }

            }
        });

    }

    private void onVoiceClick(View v) {
        DatabaseUtils.updateAction2DB(getContext(), new ParametersBean(
                Actions.clickSound));
        // The duration is parsed as a float and truncated, e.g. "12.7" becomes 12; a null or
        // non-numeric value throws here.
        int vTime = (int) Float.parseFloat(fetch.image.voiceTime);
        // Created once per item: setData drops the task of the item shown before.
        if (mVoiceTask == null)
            mVoiceTask = new VoiceTask((TextView) v, viewVCircle, vTime,
                    mediaPlayUtils);
        mVoiceTask.playVoice(fetch.image);
    }

    /**
     * Posts request type 11 with the author id and device code; onReponse has no branch for type
     * 11, so the reply is ignored.
     */
    private void share() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", String.valueOf(fetch.member.memberId)));
        nameValuePairs.add(new BasicNameValuePair("deviceCode", OS
                .deviceCode()));
        HttpUtils.post(getContext(),
                11, nameValuePairs,
                this);
    }

    /**
     * 关注
     */
    private void follow(int type, int status) {
        // type and status come from the mapping in onClick; the reply is handled by
        // onFollowResponse.
        DatabaseUtils.updateAction2DB(getContext(), new ParametersBean(
                Actions.clickAttention));

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", String.valueOf(fetch.member.memberId)));
        nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(type)));
        nameValuePairs.add(new BasicNameValuePair("status", String.valueOf(status)));
        HttpUtils.post(getContext(), 5,
                nameValuePairs, this);
    }

    /**
     * 感觉
     *
     */
    private void onStartClick(int feel) {
        // Read back by onAddFeelResponse, which has no other way to know which rating was sent.
        this.feel = feel;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("toId", String.valueOf(fetch.image.id)));
        nameValuePairs.add(new BasicNameValuePair("type", "2"));
        nameValuePairs.add(new BasicNameValuePair("feel", String.valueOf(feel)));
        nameValuePairs.add(new BasicNameValuePair("status", "1"));
        HttpUtils.post(getContext(), 34,
                nameValuePairs, this);
    }

    @Override
    public void onReponse(boolean isSuccess, int resCode, int requestType,
                          String src, Object bean) {
        // Two independent checks; any other request type is ignored.
        if (requestType == 5)
            onFollowResponse(isSuccess, resCode);
        if (requestType == 34)
            onAddFeelResponse(isSuccess, resCode, bean);
    }

    private void onAddFeelResponse(boolean isSuccess, int resCode,
                                   Object responseObj) {
        // Success needs both the flag and result code 0. The item then takes the new rating, the
        // listener is told, and the average score is replaced when the reply carries an
        // ImageItemBean.
        if (isSuccess && resCode == 0) {
            btnLike.setVisibility(View.INVISIBLE);
            btnHat.setVisibility(View.INVISIBLE);
            fetch.image.feel = feel;
            if (mFeelListener != null)
                mFeelListener.onFeelClick(this);
            if (responseObj != null && responseObj instanceof ImageItemBean) {
                fetch.image.averageFeel = ((ImageItemBean) responseObj).averageFeel;
            }
            // Redraw shows the finished ring and the new score.
            setDatas();
        } else {
            // The rating was not taken: the counter goes back and the redraw shows the buttons again.
            if (feel == 1)
                fetch.image.totalLike--;
            else
                fetch.image.totalDislike--;
            setDatas();
        }
    }

    private void onFollowResponse(boolean isSuccess, int resCode) {
        // Recomputes the requested state from the current one the same way onClick does: 0 becomes
        // 1, 1 becomes 0, 3 becomes 0, and any other value stays.
        int follow = fetch.member.follow;
        switch (follow) {
            case 0:
            case 1:
                follow = fetch.member.follow ^ 1;
                break;
            case 3:
                follow = 0;
                break;
        }
        // The item's follow state changes only on success, so a failed request leaves the button
        // as it was.
        if (isSuccess && resCode == 0) {
            fetch.member.follow = follow;
            GeneralUtils.getTextByFollow(follow, btnFollow);
            // Both messages are chosen by the requested state, so a failed follow from 0 shows the
            // follow-failed text and a failed unfollow shows the cancel-failed text.
            ToastUtil.showToast(getContext(), follow == 1 ? "关注成功" : "已取消");
        } else {
            ToastUtil.showToast(getContext(), follow == 1 ? "关注失败" : "取消失败");
        }

    }

    /**
     * Replaces the item without redrawing and without dropping mVoiceTask, unlike setData.
     */
    public void setFetch(FetchListItemBean fetch) {
        this.fetch = fetch;
    }

    /**
     * Progress 0 resets the ring and enables the score view; a positive value steps the ring from
     * 0 up to it by 5 every 50 ms, e.g. 0, 5, … 100 for 100.
     */
    class CircleThread extends Thread {
        private int progress;

        public CircleThread(int progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            if (progress == 0) {
                viewCircle.setProgress(0);
                viewScore.setEnabled(true);
            } else {
                int max = progress;
                int i = 0;
                // Inclusive bound so the last frame reaches max when it is a multiple of 5; a
                // value such as 12 stops at 10.
                while (i <= max) {
                    viewCircle.setProgress(i);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    i += 5;
                }
            }
        }
    }

    /**
     * 给图片的监听
     *
     */
    public interface OnFeelClickListener {
        /**
         * Called only after the server accepts a rating, with the item's feel already updated; the
         * caller can read it through getFetchItem.
         */
        public void onFeelClick(UserPhotoView upv);
    }

    /**
     * 评论的监听
     *
     */
    public interface OnCommClickListener {
        /**
         * Called after the comment tap has been logged; the listener gets this view so it can
         * reach the item.
         */
        public void onCommClick(UserPhotoView upv);
    }

    public interface OnPhotoListener {
        /**
         * Called after the photo tap has been logged; the listener gets this view so it can reach
         * the item.
         */
        public void onPhotoClick(UserPhotoView upv);
    }
}
