/*
 * Robolectric tests of the account flows, run through the real screens against the in-process
 * server: login and its refusals, three-step registration with avatar capture and crop, sideways
 * album photos, password reset and change, logout, and the chat service recovering a missing chat
 * password. Each test types into fields and taps buttons with the inherited helpers, then waits
 * for toasts or started screens. It checks the server's member record, shared preferences, the
 * local user database and the chat connection. The test plays the host: it opens each screen the
 * app asked for and hands back camera, album and crop results itself.
 */
package com.norritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.norritor.bean.json.UserBean;
import com.norritor.service.EasemobService;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.OS;
import com.norritor.utils.SharedPreferencesUtils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.ApiServer;

/** Account jobs: log in, register, reset a forgotten password, change password, log out, chat account. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {

	@Test
	public void logIn() {
		// Login stores the member id and the server's chat password in preferences, and caches the
		// profile in the local database, read back here by id 1002.
		Activity app = logIn("13800000002");
		assertEquals(1002, SharedPreferencesUtils.getParam(app, "member_id", 0));
		assertEquals(ApiServer.member("13800000002").easemobPassword, SharedPreferencesUtils.getParam(app, "easemobPassword", ""));
		assertEquals("大海", DatabaseUtils.readUserInfoFromDB(app, 1002).nickname);
		// The token reads "0" when there is no session, as logOut checks, so any other value means
		// login stored one.
		assertNotEquals("0", OS.getToken(app));
		// the password is not kept on the phone
		assertEquals("", SharedPreferencesUtils.getParam(app, "password", ""));
		// The chat login follows the app login; waitFor idles the looper until the chat client
		// connects, or fails after 30 seconds.
		waitFor(() -> EMChatManager.getInstance().isConnected());
	}

	@Test
	public void logInRefusals() {
		LoginActivity login = start(LoginActivity.class);
		// Only the phone is filled, so the empty password is refused on the phone with a toast and
		// no progress dialog opens.
		fill(login, R.id.login_button1, R.id.userid_edittext, "13800000002");
		toast("用户名或密码不能为空");
		assertNull(ShadowDialog.getLatestDialog());
		// fill types only the fields it is given, so the phone typed before stays and this sends a
		// wrong password, which is refused.
		fill(login, R.id.login_button1, R.id.password_edittext, "654321");
		toast("手机号或密码错误");
		// A refused login opens no screen and stores no member id.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, SharedPreferencesUtils.getParam(login, "member_id", 0));
	}

	@Test
	public void register() throws Exception {
		// Set before step3 so the registration screens see mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RegistActivity3 r3 = step3();
		ApiServer.Member m = ApiServer.member("13900000009");
		// Step 1's password reaches the server as typed, and registration leaves the new member
		// with a token.
		assertEquals("secret1", m.password);
		assertNotEquals("0", OS.getToken(r3));
		waitFor(() -> EMChatManager.getInstance().isConnected());
		assertEquals(m.easemobPassword, SharedPreferencesUtils.getParam(r3, "easemobPassword", ""));
		// a cancelled camera took no photo: nothing to crop, no avatar to upload
		click(r3, R.id.uplode_button);
		// receiveResult delivers the camera's cancelled result to step 3 as the host would.
		shadowOf(r3).receiveResult(sheet("拍照"), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(r3, R.id.finish_button);
		// Finishing without an avatar is refused with a toast.
		toast("请选择头像");
		// the camera (host) writes its photo where EXTRA_OUTPUT says
		click(r3, R.id.uplode_button);
		Intent camera = sheet("拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's output file is named after the phone number.
		assertEquals("13900000009.jpg", out.getLastPathSegment());
		// Writes a 320x240 JPEG at that path, then reports success so the app goes on to crop it.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(r3).receiveResult(camera, Activity.RESULT_OK, null);
		// crop runs the crop screen the app asked for, taps its button and returns the result to
		// step 3.
		crop(r3);
		// The sex button opens a sheet where 女 is picked, and the server then stores sex 0.
		fill(r3, R.id.sex_button, R.id.nickname, "新人");
		sheet("女");
		click(r3, R.id.finish_button);
		started(AppActivity.class);
		assertEquals("新人", m.nickname);
		assertEquals(0, m.sex);
		// The server gives the uploaded avatar a URL under its files path.
		assertTrue(m.avatar.startsWith("http://api.appserver.example/files/u"));
		UserBean cached = DatabaseUtils.readUserInfoFromDB(r3, m.memberId);
		// Joining avatar, nickname and sex lets one assertion check that the local cache matches
		// the server record.
		assertEquals(m.avatar + "新人0", cached.avatar + cached.nickname + cached.sex);
	}

	@Test
	public void avatarFromAlbumIsTurnedUpright() throws Exception {
		RegistActivity3 r3 = step3();
		// the album (host): a portrait photo stored sideways, orientation in its EXIF
		File photo = new File(r3.getCacheDir(), "album.jpg");
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// Answers media queries: item 8 gets a cursor with only an _id column and no rows, and any
		// other item gets one row with the file's path.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				if (uri.getLastPathSegment().equals("8")) // a photo with no file path
					return new MatrixCursor(new String[] { "_id" });
				MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				row.addRow(new Object[] { photo.getPath() });
				return row;
			}

			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String w, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
		});
		click(r3, R.id.uplode_button);
		// Item 8 has no file path, so the pick starts no crop screen.
		shadowOf(r3).receiveResult(sheet("从相册选择"), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(r3, R.id.uplode_button);
		Intent pick = sheet("从相册选择");
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Item 7 resolves to the sideways file, so this pick goes on to crop.
		shadowOf(r3).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// the crop screen gets an upright copy
		Uri upright = crop(r3).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Decoding only the bounds reads the size without loading pixels; 240 by 320 shows the
		// file was turned a quarter turn by its EXIF tag.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(upright.getPath(), o);
		assertEquals(240, o.outWidth);
		assertEquals(320, o.outHeight);
		// After the crop, step 3's avatar view shows an image.
		assertTrue(((ImageView) r3.findViewById(R.id.uplode)).getDrawable() != null);
	}

	@Test
	public void registerRefusals() {
		RegistActivity1 r1 = start(RegistActivity1.class);
		// The phone has ten digits, one short of eleven, and is refused.
		fill(r1, R.id.next_button, R.id.mobil_edittext, "1390000000", R.id.password_regist, "secret1");
		toast("您输入的手机号不正确");
		// Five characters are refused; six is the minimum.
		fill(r1, R.id.next_button, R.id.mobil_edittext, "13900000009", R.id.password_regist, "12345");
		toast("您输入的密码少于六位");
		// 13800000001 is a seed member, so the server reports it as already registered.
		fill(r1, R.id.next_button, R.id.mobil_edittext, "13800000001", R.id.password_regist, "secret1");
		toast("该手机号已注册");
		// The password typed before stays, so only the phone changes and step 2 opens.
		fill(r1, R.id.next_button, R.id.mobil_edittext, "13900000009");
		RegistActivity2 r2 = next(RegistActivity2.class);
		// One more than the code the server sent is a wrong code; after that refusal no member
		// exists for the phone.
		fill(r2, R.id.next_button1, R.id.code, "" + (Integer.parseInt(ApiServer.smsCode("13900000009")) + 1));
		toast("验证码错误");
		assertNull(ApiServer.member("13900000009"));
	}

	@Test
	public void resetPassword() {
		LoginActivity login = start(LoginActivity.class);
		// The forgotten-password link leads through three reset screens and then back to login.
		click(login, R.id.forget_password);
		ResetPwdActivity1 p1 = next(ResetPwdActivity1.class);
		// An unregistered phone is refused at step 1.
		fill(p1, R.id.next_button2, R.id.resetpwd_mobil, "13900000009");
		toast("该手机号未注册");
		fill(p1, R.id.next_button2, R.id.resetpwd_mobil, "13800000003");
		ResetPwdActivity2 p2 = next(ResetPwdActivity2.class);
		String code = ApiServer.smsCode("13800000003");
		// A code one off from the one sent is refused, then the real code opens step 3.
		fill(p2, R.id.next_button3, R.id.code1, "" + (Integer.parseInt(code) + 1));
		toast("验证码错误");
		fill(p2, R.id.next_button3, R.id.code1, code);
		ResetPwdActivity3 p3 = next(ResetPwdActivity3.class);
		// Five characters are refused; six are accepted, and the app returns to login.
		fill(p3, R.id.finish_button1, R.id.newpwd, "abc12");
		toast("密码不能少于六位");
		fill(p3, R.id.finish_button1, R.id.newpwd, "abc123");
		login = next(LoginActivity.class);
		// The old password 123456 no longer works, and logIn then succeeds with the new one.
		fill(login, R.id.login_button1, R.id.userid_edittext, "13800000003", R.id.password_edittext, "123456");
		toast("手机号或密码错误");
		logIn("13800000003", "abc123");
	}

	@Test
	public void changePassword() {
		// Opens settings for a freshly logged-in seed member, then the account item, which leads
		// to the password form.
		ModifyPwdActivity mp = next(settings(logIn("13800000004")), R.id.asetting_view_account, ModifyPwdActivity.class);
		// Each row is old password, new password, repeat and the expected toast: too short, same
		// as old, repeats differ, and a wrong old password the server refuses.
		String[][] checks = { { "12345", "abcdef", "abcdef", "密码不能为空或小于6位" }, { "123456", "123456", "123456", "新密码与旧密码相同" },
				{ "123456", "abcdef", "abcdeg", "新密码两次输入不同" }, { "654321", "abcdef", "abcdef", "修改失败" } };
		for (String[] c : checks) {
			fill(mp, R.id.amp_text_comfirm, R.id.amp_edt_old, c[0], R.id.amp_edt_new, c[1], R.id.amp_edt_new2, c[2]);
			toast(c[3]);
		}
		// None of the refused attempts changed the stored password.
		assertEquals("123456", ApiServer.member("13800000004").password);
		// Only the old field is retyped; new and repeat still hold abcdef from the last row, so
		// this change succeeds and the form closes.
		fill(mp, R.id.amp_text_comfirm, R.id.amp_edt_old, "123456");
		toast("修改成功");
		assertTrue(mp.isFinishing());
		assertEquals("abcdef", ApiServer.member("13800000004").password);
	}

	@Test
	public void logOut() {
		SettingActivity setting = settings(logIn("13800000001"));
		// Logout asks for the login screen, finishes settings, and resets the token to "0" and the
		// member id to 0.
		click(setting, R.id.asetting_btn_exit);
		started(LoginActivity.class);
		assertTrue(setting.isFinishing());
		assertEquals("0", OS.getToken(setting));
		assertEquals(0, SharedPreferencesUtils.getParam(setting, "member_id", 0));
		// the next start opens the login screen
		start(MainActivity.class);
		started(LoginActivity.class);
	}

	@Test
	public void easemobService() {
		// a new process: the chat is logged out and its password not stored; the service fetches it (38) and logs in
		Activity a = logIn("13800000003");
		waitFor(() -> EMChatManager.getInstance().isConnected());
		// The connection is awaited first, so re-initialising the chat client then drops a live
		// session.
		EMChat.getInstance().init(a);
		SharedPreferencesUtils.setParam(a, "easemobPassword", null);
		// Starts the service directly with start id 1, without an intent.
		Robolectric.buildService(EasemobService.class).create().startCommand(0, 1);
		// the service handles the reply after its 20 s wait
		long end = System.currentTimeMillis() + 40000;
		while (!EMChatManager.getInstance().isConnected() && System.currentTimeMillis() < end)
			waitFor(() -> true);
		assertTrue(EMChatManager.getInstance().isConnected());
		// The service stores the chat password it fetched.
		assertEquals(ApiServer.member("13800000003").easemobPassword, SharedPreferencesUtils.getParam(a, "easemobPassword", ""));
	}

	/** Registers 13900000009 through steps 1 and 2; step 3 as it opens. */
	private RegistActivity3 step3() {
		// Starts from the login screen's register button, as a member would.
		RegistActivity1 r1 = next(start(LoginActivity.class), R.id.regist_button1, RegistActivity1.class);
		fill(r1, R.id.next_button, R.id.mobil_edittext, "13900000009", R.id.password_regist, "secret1");
		RegistActivity2 r2 = next(RegistActivity2.class);
		// The code the server sent is read straight from it, so step 2 passes.
		fill(r2, R.id.next_button1, R.id.code, ApiServer.smsCode("13900000009"));
		return next(RegistActivity3.class);
	}

	/** The settings screen as the "me" page opens it, with the member's stored profile. */
	private SettingActivity settings(Activity a) {
		// The member id stored at login selects the cached profile, which the settings screen
		// receives as its user extra.
		int id = (Integer) SharedPreferencesUtils.getParam(a, "member_id", 0);
		Intent intent = new Intent(a, SettingActivity.class).putExtra("user", DatabaseUtils.readUserInfoFromDB(a, id));
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	/**
	 * Taps the control, then builds the activity the app started, after checking its class.
	 */
	private static <T extends Activity> T next(Activity a, int id, Class<T> cls) {
		click(a, id);
		return next(cls);
	}

	/** The app asked for that screen (the test does not open it). */
	private static Intent started(Class<?> cls) {
		// Unlike next, the screen is only checked, not built.
		Intent intent = host();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The next screen the app asked the host for. */
	private static Intent host() {
		// Polls until a start is queued, then takes it off the queue, so the next call sees the
		// start after it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Types into the fields (id, text), then taps the button. */
	private static void fill(Activity a, int button, Object... fields) {
		// The fields alternate view id and text and are read in pairs; fields left out keep what
		// was typed before.
		for (int i = 0; i < fields.length; i += 2)
			type(a, (Integer) fields[i], (String) fields[i + 1]);
		click(a, button);
	}

	/** Runs the crop screen the caller started for a result and hands its result back. */
	private static Intent crop(Activity caller) {
		Intent req = host();
		assertEquals(CropperActivity.class.getName(), req.getComponent().getClassName());
		// Built from the request the app made, so the crop screen sees the same extras, including
		// EXTRA_OUTPUT.
		CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, req).setup().get();
		click(cropper, R.id.btn_acropper);
		// The crop's result code and intent go back to the caller under the original request, as
		// the host would deliver them.
		shadowOf(caller).receiveResult(req, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		return req;
	}
}
