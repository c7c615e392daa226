/*
 * Drives publishing a photo under Robolectric against the test ApiServer: a member logs in, takes
 * a photo from the camera or picks one from an album backed by the Media provider, confirms the
 * crop, may record a voice note, and submits. jpeg writes real JPEG files with an EXIF
 * orientation, and crop checks the upright size the app hands the crop screen before feeding that
 * screen's result back. firstCard and touch read the home feed and drive the hold-to-record
 * button. Each test ends by checking what the server holds for the member.
 */
package com.norritor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.bean.Photo;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.fragments.EditMainPhotoFragment;
import com.norritor.widgets.UserPhotoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer;

/** Publishing a photo: camera or album, crop, voice note, upload (19) and the home feed's upload header. */
public class PublishTest extends AppTest {

	/**
	 * The member who publishes in the camera test; the album test uses it too.
	 */
	static final String PHONE = "13800000002";

	/** The host's media store: an images table, queried as the platform's provider builds its SQL. */
	public static class Media extends ContentProvider {
		/**
		 * In-memory database created in onCreate; the album test inserts rows into it directly,
		 * because insert here returns null and stores nothing.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Only the columns the album screens read are created; any other column asked for in a
			// projection would make the query fail.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The uri is ignored: every query runs against the one images table, with the caller's
			// projection, selection, arguments and sort order passed through unchanged.
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("images");
			return qb.query(db, projection, selection, args, null, null, sort);
		}

		public Uri insert(Uri uri, ContentValues v) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A w x h JPEG as a camera writes it, with its EXIF orientation. */
	private static File jpeg(File f, int w, int h, int orientation) throws Exception {
		// Creates the folder tree first, so that paths such as DCIM/Camera under external storage
		// can be written.
		f.getParentFile().mkdirs();
		// The pixels are stored unrotated, so a 400 x 300 file tagged ROTATE_90 must reach the
		// crop screen as 300 x 400.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
		exif.saveAttributes();
		return f;
	}

	/** The crop screen the app started: it got the photo upright (w x h); the member takes the square crop. */
	private static void crop(AppActivity app, int w, int h) {
		// Takes the next activity the app started for a result; it must be the crop request, so
		// nothing else may be started between the pick and this call.
		IntentForResult req = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(AppActivity.REQUEST_CROP, req.requestCode);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the bounds, which gives the size of the file on disk after the app's rotation
		// without decoding pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(((Photo) req.intent.getParcelableExtra("image_item")).imgPath, o);
		assertArrayEquals(new int[] { w, h }, new int[] { o.outWidth, o.outHeight });
		CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class, req.intent).setup().get();
		// Confirming the crop sets the crop screen's result, which is then delivered to the app as
		// if that screen had finished.
		click(crop, R.id.btn_acropper);
		shadowOf(app).receiveResult(req.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		// Runs the posted main-thread work so the edit fragment is in place before the assertion
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof EditMainPhotoFragment);
	}

	private static void touch(View v, int action) {
		// Down time and event time are the same, at a fixed point inside the view; only the action
		// differs between calls.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	/** The feed's first card shown. */
	private static FetchListItemBean firstCard(AppActivity app) {
		// Scans only the children laid out now and returns the tag of the first photo card; it
		// returns null when none is laid out, so callers wait on it with waitFor.
		ListView list = ((PullToRefreshListView) app.findViewById(R.id.list)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof UserPhotoView)
				return (FetchListItemBean) list.getChildAt(i).getTag();
		return null;
	}

	@Test
	public void publishFromCameraWithVoiceNote() throws Exception {
		AppActivity app = logIn(PHONE);
		shadowOf(app).clearNextStartedActivities(); // the screens started so far are not the camera
		click(app, R.id.btn_photo);
		// a cancelled camera wrote no file: nothing to crop
		click(app, R.id.fphoto_btn_photo);
		IntentForResult cam = shadowOf(app).getNextStartedActivityForResult();
		// A cancelled camera result must not lead to a crop request, which the null below checks.
		shadowOf(app).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(app).getNextStartedActivityForResult());

		// the camera writes a landscape shot taken upright (EXIF: rotate 90)
		click(app, R.id.fphoto_btn_photo);
		cam = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// The app names the file the camera must write; the test writes it itself and then reports
		// success.
		String shot = ((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		assertTrue(shot.startsWith(Constants.PATH_IMAGE_CACHE));
		jpeg(new File(shot), 400, 300, ExifInterface.ORIENTATION_ROTATE_90);
		shadowOf(app).receiveResult(cam.intent, Activity.RESULT_OK, null);
		// ROTATE_90 turns the 400 x 300 shot into 300 x 400 upright.
		crop(app, 300, 400);

		// hold to record, release after two seconds
		View record = app.findViewById(R.id.record_button), play = app.findViewById(R.id.playing_animation);
		touch(record, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, app.findViewById(R.id.record_layer).getVisibility());
		// The counter text must show two or more seconds, followed by the closing quote mark,
		// before the finger is lifted.
		waitFor(() -> text(app, R.id.record_text).matches("([2-9]|\\d\\d)”"));
		touch(record, MotionEvent.ACTION_UP);
		assertEquals(View.GONE, app.findViewById(R.id.record_layer).getVisibility());
		assertEquals(View.VISIBLE, ((View) play.getParent()).getVisibility());
		// The duration label ends in two apostrophes; stripping them leaves the whole seconds,
		// which must be at least 2.
		String seconds = text(app, R.id.feditfirst_text_voicetime).replace("''", "");
		assertTrue(Integer.parseInt(seconds) >= 2);

		// play it back: the host's player takes the length from the MP3 frames (128 kbit/s)
		File voice = new File(Constants.PATH_IMAGE_ROOT, "record.mp3");
		// At 128 kbit/s a millisecond holds 128 bits, so bits divided by 128 gives the length: a
		// 32000-byte file is 256000 bits, which is 2000 ms.
		int ms = (int) (voice.length() * 8 / 128);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((AnimationDrawable) play.getBackground()).isRunning());
		// Runs past the end of the clip plus 100 ms, after which the playing animation must have
		// stopped and the label must be unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 100));
		assertFalse(((AnimationDrawable) play.getBackground()).isRunning());
		assertEquals(seconds + "''", text(app, R.id.feditfirst_text_voicetime));

		// publish: back on the home feed, the upload header runs until the server has the photo and the voice
		click(app, R.id.record_btn_submit);
		// Submitting removes the edit fragment from the top container before the upload header
		// appears.
		assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.top_container) == null);
		assertEquals(View.VISIBLE, app.findViewById(R.id.head_upload_progress).getVisibility());
		// Waits for the header's success text, which appears only once the upload is done.
		waitFor(() -> "发布成功".equals(text(app, R.id.head_upload_text)));
		ApiServer.Member me = ApiServer.member(PHONE);
		assertEquals(seconds, me.voiceTime);
		try (InputStream in = new URL(me.voice).openStream()) {
			// The voice the server serves must be byte for byte the file recorded locally.
			assertArrayEquals(Files.readAllBytes(voice.toPath()), in.readAllBytes());
		}
		// the header fades out and the newest feed is loaded again: the new photo leads it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// The card id is a string and firstImage a number, so the number is turned into a string
		// before comparing.
		waitFor(() -> firstCard(app) != null && ("" + me.firstImage).equals(firstCard(app).image.id));
		FetchListItemBean card = firstCard(app);
		assertEquals(me.voice, card.image.voice);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = new URL(card.image.image.origin.url).openStream()) {
			BitmapFactory.decodeStream(in, null, o);
		}
		// The 300 x 400 upright photo was cropped to the 300 x 300 square.
		assertArrayEquals(new int[] { 300, 300 }, new int[] { o.outWidth, o.outHeight }); // the square crop
	}

	@Test
	public void publishFromAlbumWithoutVoiceNote() throws Exception {
		// Registered under the media authority, so the app's album queries reach this provider.
		Media media = Robolectric.setupContentProvider(Media.class, "media");
		File root = Environment.getExternalStorageDirectory();
		String[] shots = { "DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Pictures/c.jpg" };
		for (int i = 0; i < shots.length; i++) {
			// Only a.jpg carries ROTATE_90, so it will read as 200 x 300 when upright, while b.jpg
			// and c.jpg stay 300 x 200.
			File f = jpeg(new File(root, shots[i]), 300, 200, i == 0 ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_NORMAL);
			ContentValues v = new ContentValues();
			v.put("_data", f.getPath());
			// Bucket id is the hash of the lowercased parent path, so the two Camera shots share
			// one bucket and Pictures gets its own.
			v.put("bucket_id", f.getParent().toLowerCase().hashCode());
			v.put("bucket_display_name", f.getParentFile().getName());
			// Dates 100, 101 and 102 give newest-first order c, b, a across all photos.
			v.put("date_modified", 100 + i);
			media.db.insert("images", null, v);
		}
		AppActivity app = logIn(PHONE);
		// Remembered so the test can tell when the upload has replaced the member's first image.
		int before = ApiServer.member(PHONE).firstImage;
		click(app, R.id.btn_photo);
		click(app, R.id.fphoto_btn_media);
		IntentForResult req = shadowOf(app).getNextStartedActivityForResult();
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, req.intent).setup().get();
		GridView grid = album.findViewById(R.id.listview);
		assertEquals(3, grid.getAdapter().getCount());
		// The newest photo, c.jpg with date 102, leads the grid.
		assertTrue(((Photo) grid.getAdapter().getItem(0)).imgPath.endsWith("c.jpg"));

		// the folder list: all photos first, then each folder with its count; choose Camera
		click(album, R.id.aalbum_select);
		ListView dirs = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_dir_listview);
		// Folder rows are filled asynchronously: the all-photos row plus Camera and Pictures make
		// three.
		waitFor(() -> dirs.getAdapter().getCount() == 3);
		int camera = -1;
		for (int i = 0; i < 3; i++) {
			View row = dirs.getAdapter().getView(i, null, dirs);
			String name = ((TextView) row.findViewById(R.id.name)).getText().toString(), count = ((TextView) row.findViewById(R.id.path)).getText().toString();
			// The first row counts all three photos; each folder row shows its own count, 2 for
			// Camera and 1 for Pictures.
			assertEquals(i == 0 ? "所有图片 3张" : name.equals("Camera") ? "Camera 2张" : "Pictures 1张", name + " " + count);
			camera = name.equals("Camera") ? i : camera;
		}
		// Picks the Camera row by the position found above, since folder order after the first row
		// is not fixed by the test.
		dirs.performItemClick(null, camera, camera);
		assertEquals(2, grid.getAdapter().getCount());
		// Builds the grid's child views so that the item click below has a view at position 1.
		shadowOf(grid).populateItems();
		// In Camera, newest first, position 0 is b.jpg and position 1 is a.jpg, the ROTATE_90
		// shot.
		shadowOf(grid).performItemClick(1);
		assertTrue(album.isFinishing());
		shadowOf(app).receiveResult(req.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		// a.jpg, 300 x 200 tagged ROTATE_90, reaches the crop screen as 200 x 300.
		crop(app, 200, 300);

		// the member leaves and comes back before recording: still no voice note
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
		// An empty duration label means no voice note.
		assertEquals("", text(app, R.id.feditfirst_text_voicetime));
		click(app, R.id.record_btn_submit);
		// A changed first image id shows that the upload reached the server.
		waitFor(() -> ApiServer.member(PHONE).firstImage != before);
		assertNull(ApiServer.member(PHONE).voice);
		assertNull(ApiServer.member(PHONE).voiceTime);
	}
}
