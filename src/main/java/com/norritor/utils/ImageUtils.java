package com.norritor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photo fixes before cropping and upload. The copies go to the temporary folder that
 * PhoneUtils.cleanTemp empties.
 */
public class ImageUtils {

	/** The EXIF rotation of a photo in degrees: 0, 90, 180 or 270 (0 when unknown). */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			LogUtils.w("readPictureDegree " + path + ": " + e.getMessage());
		}
		return 0;
	}

	/** Writes an upright copy of the photo and returns its path; the path given when that fails. */
	public static String rotateBitmap(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return path;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(readPictureDegree(path));
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		try {
			return save(rotated, 100);
		} catch (IOException e) {
			LogUtils.e("rotateBitmap " + path + ": " + e.getMessage());
			return path;
		}
	}

	/**
	 * Writes a JPEG copy at the given quality, scaled down by powers of two to about the screen
	 * width, and returns its path. A file that can't be read or written gives
	 * FileNotFoundException.
	 */
	public static String compressImage(Context context, String path, int quality)
			throws FileNotFoundException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
		opts.inSampleSize = 1;
		while (opts.outWidth / (opts.inSampleSize * 2) >= maxWidth) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			throw new FileNotFoundException(path);
		}
		try {
			return save(bitmap, quality);
		} catch (IOException e) {
			throw new FileNotFoundException(path + ": " + e.getMessage());
		}
	}

	/** A new JPEG in the temporary folder. */
	private static String save(Bitmap bitmap, int quality) throws IOException {
		File dir = new File(PhoneUtils.PATH_TEMP);
		dir.mkdirs();
		File out = new File(dir, System.currentTimeMillis() + ".jpg");
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		} finally {
			fos.close();
		}
		return out.getAbsolutePath();
	}
}
