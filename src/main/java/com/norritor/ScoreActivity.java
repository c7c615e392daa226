/*
 * Screen for scoring one image: it takes the image item passed in the launching Intent, hosts a
 * ScoreFragment that does the scoring, and shows the owner's nickname in its header. A report
 * button opens an action sheet with three reasons. Choosing one records a clickReport action in
 * the local database and posts a report for the image. The reply comes back through onReponse,
 * which shows a toast.
 */
package com.norritor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.fragments.ScoreFragment;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.OS;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 发评分页面
 */
public class ScoreActivity extends BaseFragmentActivity implements HttpUtils.ResponseListener {

    /**
     * Image item from the image_item extra; onCreate finishes early if the extra is absent, so
     * later code assumes this field is set.
     */
    private FetchListItemBean fetch;
    /**
     * Read from the is_comm extra, defaulting to false, and passed to the fragment together with
     * fetch.
     */
    private boolean isCommTarget;


    @Override
    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.LOG = true;
        Intent intent = getIntent();
        // Without the image_item extra, the screen finishes and returns before setContentView, so
        // nothing below dereferences a null fetch.
        if (intent.hasExtra("image_item")) {
            fetch = (FetchListItemBean) intent.getSerializableExtra("image_item");
            isCommTarget = intent.getBooleanExtra("is_comm", false);
        } else {
            finish();
            return;
        }
        setContentView(R.layout.activity_score);
        ScoreFragment score_fragment = new ScoreFragment();
        // The fragment receives its data before it is added to the container.
        score_fragment.setFetch(fetch, isCommTarget);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, score_fragment)
                .show(score_fragment)
                .commit();
        TextView textName = (TextView) findViewById(R.id.ascore_text_name);
        // The header shows the nickname of the member attached to the image item.
        textName.setText(fetch.member.nickname);
        ImageButton report_button = (ImageButton) findViewById(R.id.ascore_btn_report);
        report_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet.createBuilder(ScoreActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("难以启齿", "垃圾广告",
                                "虚假资料").setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                                                   int index) {
                        // Maps the sheet row to a report type: row 0 gives 42, row 1 gives 43 and
                        // row 2 gives 44. Any other index returns early, so the -1 starting value
                        // is never sent.
                        int type = -1;
                        if (index == 0) {
                            type = 42;
                        } else if (index == 1) {
                            type = 43;
                        } else if (index == 2) {
                            type = 44;
                        } else
                            return;
                        report(type);
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }
                }).setCancelableOnTouchOutside(true).show();
            }
        });
        OS.init(this);
    }


    /**
     * desc 举报图片 ，记录举报动作
     *
     * @param type
     *         42-难以启齿 43-垃圾广告 44-虚假资料
     */
    private void report(int type) {
        // The action is logged locally before the request is sent, so it is recorded whether or
        // not the report succeeds.
        DatabaseUtils.updateAction2DB(ScoreActivity.this,
                new ParametersBean(Actions.clickReport));
        List<NameValuePair> params = new ArrayList<>();
        // The report targets the image's id, not the member's.
        params.add(new BasicNameValuePair("toId", fetch.image.id + ""));
        // toType:11-图片
        params.add(new BasicNameValuePair("toType", "11"));
        // type:42-难以启齿43-垃圾广告44-虚假资料
        params.add(new BasicNameValuePair("type", type + ""));
        // No free-text reason is collected on this screen, so an empty comment is sent.
        params.add(new BasicNameValuePair("comment", ""));
        // Request type 7; this is the only request the screen sends, so onReponse does not check
        // requestType.
        HttpUtils.post(ScoreActivity.this, 7, params, this);
    }

    @Override
    public void onReponse(boolean isSuccess, int resCode, int requestType,
                          String body, Object responseBean) {
        // The confirmation toast depends on isSuccess alone and uses the application context.
        if (isSuccess)
            ToastUtil.showToast(getApplicationContext(),
                    "举报成功！");
    }

}
