/*
 * Startup screen: it shows a splash image, starts a reporting service and posts device and app
 * details to the server as request type 20, then routes the user according to the reply. A failed
 * request is sent again until the shared count passes three, after which the login screen opens. A
 * successful reply may first show an update dialog when the installed version is older than the
 * server's. It then uses the reply's logon flag either to open the login screen or to sign in to
 * the chat service with a stored password and open the main screen, passing on any imageid from
 * the launching link.
 */
package com.norritor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.norritor.bean.json.StartBean;
import com.norritor.service.ReportService;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.OS;
import com.norritor.utils.SharedPreferencesUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * 应用程序入口页面，完成SDK初始化、  数据缓存初始化 等
 */
public class MainActivity extends BaseActivity implements HttpUtils.ResponseListener {

	/**
	 * start() increments this before each request, so it equals the number of requests sent.
	 * onReponse compares it with 3 to decide between retrying and giving up.
	 */
	private int					count; // 启动请求次数
	/**
	 * Holds the imageid query parameter of the launching link, read only after the chat login
	 * succeeds.
	 */
	private String				imageId;

	private Boolean isFirst;

	private ImageView iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Must run before start(), which reads device, version, channel and token values through
		// OS.
		OS.init(this);
		startService(new Intent(this, ReportService.class));

		// The request goes out before the splash image is set up; its reply arrives later through
		// onReponse.
		start();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.cacheInMemory(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		iv = (ImageView) findViewById(R.id.startimg);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setBackgroundColor(Color.BLACK);
		String imageUri = "drawable://" + R.drawable.start_0;
		// Loads the bundled splash drawable through the shared image loader, which MyApplication
		// prepares with ImageManager.init().
		ImageManager.imageLoader.displayImage(imageUri, iv, options);
	}
	
	@Override
	protected void doBeforeInit() {

	}

	@Override
	protected void initView() {

	}

	@Override
	protected void setListener() {

	}

	@Override
	protected void doAfaterInit() {

	}

	/**
	 * false goes straight to the login screen. true tries the stored chat login first, and that
	 * login falls back to the login screen itself.
	 */
	private void jumpTo(boolean logon) {
		isFirst=OS.getIsFirst();
		if (!logon) {
			Intent i = new Intent();
			i.setClass(this, LoginActivity.class);
			startActivity(i);
			finish();
		} else {
			loginEasemob();
		}
	}
	private void loginEasemob() {

		String easemobPassword=(String) SharedPreferencesUtils.getParam(this, "easemobPassword","");
		// Login is tried only with a positive memberId and a non-empty stored password; otherwise
		// the login screen opens.
		if(memberId>0 && !TextUtils.isEmpty(easemobPassword) && easemobPassword!=null){
			// The chat account name is the member id as text, so 1024 becomes "1024".
			EMChatManager.getInstance().login(""+memberId, easemobPassword, new EMCallBack() {
				@Override
				public void onSuccess() {
					Intent i = new Intent(MainActivity.this,AppActivity.class);
					Intent urlIntent = MainActivity.this.getIntent();
					Uri uri = urlIntent.getData();//通过链接打开
					if (uri!= null) {
						// Only a non-null imageid is forwarded to AppActivity. A launch without a
						// data URI, or without that parameter, passes none.
						imageId = uri.getQueryParameter("imageid");
						if (imageId != null) {
							i.putExtra("imageid", imageId);
						}
					}
					i.putExtra("test", "test");
					startActivity(i);
					finish();
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String message) {
					// A failed chat login falls back to the login screen, the same as a missing
					// password.
					Intent i = new Intent();
					i.setClass(MainActivity.this, LoginActivity.class);
					startActivity(i);
					finish();
				}
			});
		}else{
			Intent i = new Intent();
			i.setClass(this, LoginActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Packs a three-part dotted version into one comparable int: "1.2.3" gives 10000 + 200 + 3 =
	 * 10203. Version order holds only while the second and third parts stay below 100. Fewer than
	 * three parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
	 * NumberFormatException.
	 */
	private int getIntByVersion(String v) {
		String[] vs = v.split("\\.");
		int a = 0;
		a += (Integer.parseInt(vs[0])) * 10000;
		a += (Integer.parseInt(vs[1])) * 100;
		a += (Integer.parseInt(vs[2]));
		return a;
	}

	private void start() {
		// Counted before sending, so the retry limit in onReponse includes this attempt.
		count++;
		String token =OS.getToken(this);
		// 发送版本检查请求
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceCode", OS.deviceCode()));
		params.add(new BasicNameValuePair("deviceInfo", OS.getDeviceInfo()));
		params.add(new BasicNameValuePair("appVersion", OS.getAppVersion()));
		params.add(new BasicNameValuePair("osName", OS.getOSName()));
		params.add(new BasicNameValuePair("systemVersion", OS.getSystemVersion()));
		params.add(new BasicNameValuePair("dtu", OS.getDtu()));
		// isFirst is sent as "1" or "0".
		params.add(new BasicNameValuePair("isFirst", OS.getIsFirst() ? 1 + "" : 0 + ""));
		params.add(new BasicNameValuePair("network", OS.getNetwork()));
		params.add(new BasicNameValuePair("mobile", OS.getMobile()));
		if (token != "0") {
			params.add(new BasicNameValuePair("token", token));
		}
		// The result comes back through onReponse on this activity.
		HttpUtils.post(this, 20, params, this);
	}

	/**
	 * Returns true when the two yyyy-MM-dd HH:mm:ss times are at least seven whole days apart, in
	 * either order. The millisecond gap is divided down to whole days before the comparison, so a
	 * gap of 6 days 23 hours counts as 6 and gives false. A string that fails to parse gives
	 * false.
	 */
	public static Boolean needUpdate(String date1str, String date2str) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Boolean need;
		try {
			Date date1 = sdf.parse(date1str);
			Date date2 = sdf.parse(date2str);
			need = Math.abs((date1.getTime() - date2.getTime()) / (1000 * 60 * 60 * 24)) >= 7 ? true
					: false;
		} catch (Exception e) {
			need = false;
		}
		return need;
	}
	
	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		if (!isSuccess) {
			// 服务器不正常或联网失败
			if (count <= 3) {
				start();
			} else {
				jumpTo(false);
			}
		} else {
			final StartBean sb = (StartBean) responseBean;
			// isForce 1 prompts at most once every seven days, remembered under last_update_date.
			// isForce 2 prompts on every start and offers no way past the dialog. Any other value
			// goes straight on.
			if (sb.appVersion.isForce == 1) {
				final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
				String last_update_date = (String) SharedPreferencesUtils.getParam(this,"last_update_date", "");
				// A prompt is allowed when no date is stored or the stored date is seven or more
				// days old; otherwise control drops to the final jumpTo.
				if ((last_update_date == "" || needUpdate(df.format(new Date()), last_update_date))) {
					// The dialog appears only if the installed version packs to a smaller number,
					// for example 10203 against 10300.
					if (getIntByVersion(OS.getAppVersion()) < getIntByVersion(sb.appVersion.versionSn)) {
						android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("有新版需要更新");
						builder.setNegativeButton("更新",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Uri uri = Uri.parse(sb.appVersion.url);
										Intent it = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(it);
										// Either button stores the current time, so the next
										// prompt under isForce 1 waits seven days. The update
										// button opens the download link but does not continue
										// startup.
										SharedPreferencesUtils.setParam(MainActivity.this,
												"last_update_date",
												df.format(new Date()));
									}
								});
						builder.setPositiveButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										SharedPreferencesUtils.setParam(MainActivity.this,
												"last_update_date",
												df.format(new Date()));
										// isSuccess is true on this path, so cancelling continues
										// with the reply's logon flag.
										if (!isSuccess) {
											// 服务器不正常或联网失败
											if (count <= 3) {
												start();
											} else {
												jumpTo(false);
											}
										} else {
											jumpTo(sb.logon == 1 ? true : false);
										}
									}
								});
						builder.show();
						return;
					}
					// Reached when the installed version is not older. isSuccess is true here, so
					// control goes on to jumpTo with the logon flag.
					if (!isSuccess) {
						// 服务器不正常或联网失败
						if (count <= 3) {
							start();
							return;
						}
						jumpTo(false);
						return;
					}
					jumpTo(sb.logon == 1 ? true : false);
					return;
				}
			} else if (sb.appVersion.isForce == 2) {
				// Only an update button is added, and the method returns without calling jumpTo,
				// so startup stops at the dialog while the installed version is older.
				if (getIntByVersion(OS.getAppVersion()) < getIntByVersion(sb.appVersion.versionSn)) {
					android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
							this);
					builder.setTitle("有新版需要更新");
					builder.setNegativeButton("更新",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Uri uri = Uri.parse(sb.appVersion.url);

									Intent it = new Intent(Intent.ACTION_VIEW, uri);

									startActivity(it);
								}
							});
					builder.show();
					return;
				}
			}
			// Reached for isForce values other than 1 and 2, for installs that are not older under
			// 2, and under 1 when the last prompt was less than seven days ago.
			jumpTo(sb.logon == 1 ? true : false);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the splash bitmap from the view before the activity is destroyed.
		iv.setImageBitmap(null);
		super.onDestroy();
	}
}
