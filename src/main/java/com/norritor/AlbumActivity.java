/*
 * Lists device images from MediaStore in a grid and returns the tapped image to the caller.
 * onCreate starts a background query that groups images by folder bucket, with an all-images entry
 * first. It then loads the grid's photos for the current bucket, where a null mDir means every
 * image. The select icon opens a popup of folders, and picking one sets mDir and reloads the grid.
 * mPreDir remembers the last folder loaded, so reloading the same folder is skipped. Upload
 * callbacks can also finish the activity, returning an image list.
 */
package com.norritor;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.adapters.ImageDirAdapter;
import com.norritor.adapters.ImagesAdapter;
import com.norritor.bean.Dir;
import com.norritor.bean.Photo;
import com.norritor.bean.json.UploadImageBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils.ProgressListener;
import com.norritor.utils.HttpUtils.ResponseListener;
import com.norritor.utils.ImageManager;
import com.norritor.utils.PhoneUtils;
import com.norritor.widgets.ImageDirPopwindow;
import com.norritor.widgets.ImageDirPopwindow.OnPopItemClickListener;

import java.util.ArrayList;

/**
 * 相册
 *
 */
public class AlbumActivity extends BaseFragmentActivity implements OnClickListener,ResponseListener,ProgressListener,OnPopItemClickListener{
	private TextView textTitle;
	private ImageView imgSelect;
	private View viewTitle;
	private GridView mGridView;
	private ImagesAdapter mAdapter;
	private ImageDirAdapter mDirAdapter;
	private ImageDirPopwindow mPop;
	private ProgressDialog dialog;

	private ArrayList<Dir>dirList;
	private String mDir;
	private String mPreDir;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dirList = new ArrayList<Dir>();
		setContentView(R.layout.activity_album);
		mGridView = (GridView) findViewById(R.id.listview);
		textTitle = (TextView) findViewById(R.id.aalbum_text_title);
		viewTitle = findViewById(R.id.aalbum_view_title);
		imgSelect = (ImageView) findViewById(R.id.aalbum_select);
		imgSelect.setOnClickListener(this);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Photo photo = (Photo) parent.getItemAtPosition(position);
				if(photo!=null){
					// Records the ClipPictureOK action, then returns the photo under "image_item"
					// with result code 1 and closes.
					DatabaseUtils.updateAction2DB(AlbumActivity.this, new ParametersBean(Actions.ClipPictureOK));
					mAdapter.setCheck(position, view);
					Intent intent=new Intent();
					intent.putExtra("image_item", photo);
					setResult(1,intent);
					finish();
				}
			}
		});
		mGridView.setOnScrollListener(ImageManager.pauseScrollListener);
		mAdapter = new ImagesAdapter(AlbumActivity.this, new ArrayList<Photo>());
		mDirAdapter = new ImageDirAdapter(AlbumActivity.this, dirList);
		
		getDirs();
		// getDirs works on another thread, so mDir is normally still null here and the grid first
		// shows every image.
		getPhotos();
		int w = calculateWidth();
		mAdapter.setItemWidth(w);
		mGridView.setColumnWidth(w);
		mGridView.setAdapter(mAdapter);
	}
	
	private int calculateWidth(){
		int dp10 = PhoneUtils.dip2px(AlbumActivity.this, 10);
		int gvW = MyApplication.WIDTH - dp10 * 2;
		// Each cell is budgeted 9.5 × dp10 (a 9 × dp10 cell plus half a dp10 gap), and adding
		// dp10/2 lets the last column drop its gap. For example, dp10 = 20 and WIDTH = 1080 give
		// gvW 1040, count (1050 / 190) = 5, remain 90 and w = 18 + 180 = 198.
		int count = (int) ((gvW+dp10/2)/(1.0*dp10*9.5));
		int remain = (int) (gvW-count*1.0*dp10*9.5);
		int w = 0;
		// When remain is not positive, this returns 0 and leaves the grid's column count unset.
		if(remain > 0){
			w = remain/count + dp10 * 9;
			mGridView.setNumColumns(count);
		}
		return w;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aalbum_select:
			if(mPop==null){
				mPop=new ImageDirPopwindow();
				mPop.createPopup(AlbumActivity.this,mDirAdapter);
				mPop.setOnPopItemClickListener(this);
			}
			mPop.show(viewTitle);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPopItemClick(int postion) {
		// Positions outside the folder list are ignored.
		if(postion>=0 && postion<dirList.size()){
			mDir = dirList.get(postion).id;
			getPhotos();
		}
	}
	
	/*查看某目录的照片*/
	private void getPhotos(){
		// Reselecting the folder already shown does nothing, while a null mDir always re-queries.
		if(mDir!=null && mDir.equals(mPreDir)){
			return;
		}
		mPreDir = mDir;
		ContentResolver cr = getContentResolver();
		// Reads only the file path column, filtered by bucket id when a folder is chosen, with the
		// most recently modified images first.
		Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, 
				new String[]{Media.DATA},
				mDir==null ? null : Media.BUCKET_ID+"="+mDir,
				null,
				Media.DATE_MODIFIED+" DESC");
		ArrayList<Photo> list = new ArrayList<Photo>();
		if(cursor!=null){
			while(cursor.moveToNext()){
				Photo photo = new Photo();
				photo.imgPath = cursor.getString(cursor.getColumnIndex(Media.DATA));
				list.add(photo);
			}
			cursor.close();
		}
		mAdapter.setData(list);
		mAdapter.notifyDataSetChanged();
	}
	
	/*相册分组*/
	private void getDirs(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Dir allDir = new Dir();
				allDir.name = "所有图片";
				// Built here and handed to the adapter's list on the UI thread
				final ArrayList<Dir> dirs = new ArrayList<Dir>();
				/*借助selection提前闭合括号，拼接GROUP BY按目录分组*/
				String selection = "1=1) GROUP BY bucket_id -- (";
				ContentResolver cr = getContentResolver();
				// The "count(1) length" column gives each group's image count, which is also used
				// as the second sort key.
				Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, 
						new String[]{"count(1) length",Media.BUCKET_ID,
						Media.BUCKET_DISPLAY_NAME,Media.DATA}, 
						selection,
						null, 
						Media.DATE_MODIFIED+" DESC, length DESC");
				// With no cursor, the folder list simply stays empty.
				if (cursor == null) {
					return;
				}
				
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						int dirId = cursor.getInt(cursor.getColumnIndex(Media.BUCKET_ID));
						String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
						
						// Trims the file name to leave the folder path: "/sdcard/DCIM/a.jpg"
						// becomes "/sdcard/DCIM", while a path whose only slash is at index 0 is
						// kept whole.
						int last = path.lastIndexOf('/');
						if(last > 0){
							path = path.substring(0, last);
						}
						Dir dir = new Dir();
						dir.id = String.valueOf(dirId);
						dir.name = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
						dir.text = path;
						dir.imgPath = cursor.getString(cursor.getColumnIndex(Media.DATA));
						dir.length = cursor.getInt(cursor.getColumnIndex("length"));
						
						dirs.add(dir);
						// The all-images entry's count is the sum of every group's count.
						allDir.length += dir.length;
					}
					
					// The all-images entry takes the first group's image as its cover and goes to
					// index 0, so popup position 0 selects it.
					allDir.imgPath = dirs.get(0).imgPath;
					dirs.add(0, allDir);
					// dirList and mDirAdapter are touched only on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dirList.addAll(dirs);
							mDirAdapter.setData(dirList);
							mDir = allDir.id;
						}
					});
				}
				cursor.close();
			}
		}).start();
	}
	
	@Override
	public void onReponse(boolean isSuccess, int responseCode, int requestId, String response, Object data) {
		// On success, returns the uploaded list with result code 0; the dialog is dismissed
		// whether or not the upload succeeded.
		if(isSuccess) {
			UploadImageBean uib=(UploadImageBean)data;
			Intent intent=new Intent();
			intent.putExtra("image_list", uib.list);
			setResult(0,intent);
			finish();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onProgress(int perUploadSize, int totalSize) {
		// Multiplying before dividing keeps integer precision: 250 of 1000 gives 25 percent.
		dialog.setProgress(perUploadSize*100/totalSize);
	}
}
