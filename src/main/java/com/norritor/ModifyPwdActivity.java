/*
 * Password change screen. The confirm button validates the old password and the new one typed
 * twice. Only when every check passes does it post both to the server as request type 36, and it
 * closes the screen when the reply code is 0.
 */
package com.norritor;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norritor.utils.HttpUtils;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * 修改密码
 */
public class ModifyPwdActivity extends BaseActivity implements HttpUtils.ResponseListener,View.OnClickListener{
	/******************* View ***************************/
	private EditText edtOld;
	private EditText edtNew;
	private EditText edtNew2;
	private TextView textComfirm;
	private View viewForget;
	/****************************************************/
	
	@Override
	public void onBack(View v) {
		finish();
	}
	
	@Override
	protected void doBeforeInit() {

	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_modify_pwd);
		edtOld=(EditText) findViewById(R.id.amp_edt_old);
		edtNew=(EditText) findViewById(R.id.amp_edt_new);
		edtNew2=(EditText) findViewById(R.id.amp_edt_new2);
		textComfirm=(TextView) findViewById(R.id.amp_text_comfirm);
	}

	@Override
	protected void setListener() {
		textComfirm.setOnClickListener(this);
	}

	@Override
	protected void doAfaterInit() {

	}

	@Override
	public void onClick(View v) {//修改密码
		int id=v.getId();
		switch (id) {
		case R.id.amp_text_comfirm:
			String opsw=edtOld.getText().toString().trim();
			String npsw=edtNew.getText().toString().trim();
			String npsw2=edtNew2.getText().toString().trim();
		 // All three values are trimmed first. The checks run left to right and stop at the first
		 // failure, so only one length message appears.
		 if(verifyPwd(opsw, edtNew)&&verifyPwd(npsw, edtNew)&&verifyPwd(npsw2, edtNew2)){//判断输入密码
			 // A valid entry must differ from the old password and match its repeat; an old
			 // "abc123" with a new "abc123" is rejected before any request is sent.
			 if(opsw.equals(npsw)){
				 ToastUtil.showToast(getApplicationContext(), "新密码与旧密码相同");
			 }else if(!npsw.equals(npsw2)){
				 ToastUtil.showToast(getApplicationContext(), "新密码两次输入不同");
			 }else{
				 modifyPwd(opsw, npsw);
			 }
		 }
			break;
		default:
			break;
		}
		
	}
	
	private boolean verifyPwd(String text,EditText edt){
		boolean valid  = false;
		// A value passes only when it is non-empty and at least six characters long after the
		// caller's trim. A failing value shows the shared length message.
		if(!TextUtils.isEmpty(text)&&text.length()>=6){
			valid=true;
		}else{
			ToastUtil.showToast(getApplicationContext(), "密码不能为空或小于6位");
			
		}
		return valid;
	}
	/************************修改密码**************************/
	private void modifyPwd(String opsw,String npsw){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oldPassword",opsw));
		params.add(new BasicNameValuePair("newPassword", npsw));
		HttpUtils.post(this, 36,params, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		// Success needs both a completed request and reply code 0; any other outcome keeps the
		// screen open with a failure message.
		if(isSuccess && resCode==0){
			ToastUtil.showToast(getApplicationContext(), "修改成功");
			finish();
		}else{
			ToastUtil.showToast(getApplicationContext(), "修改失败");
		}
	}

}
