package com.norritor;

import android.os.Environment;

/**
 * App-wide values: the last server time and the app's directories on external storage.
 */
public class Constants {

	/** Time in seconds: now at start-up, then the maxTime of the last reply that carried one. */
	public static String		val_maxTime;

	/** Root of the app's files (voice recording, temporary photo copies); ends with "/". */
	public static final String	PATH_IMAGE_ROOT		= Environment.getExternalStorageDirectory()
															.getAbsolutePath() + "/norritor/";

	/** Camera photos waiting to be cropped and uploaded; ends with "/". */
	public static final String	PATH_IMAGE_CACHE	= PATH_IMAGE_ROOT + "cache/";
}
