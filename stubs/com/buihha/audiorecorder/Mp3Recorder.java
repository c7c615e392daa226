/*
 * Stand-in for buihha's Mp3Recorder (microphone + MP3 encoder; not available, and there is no
 * microphone here): while recording it writes silent MPEG-1 Layer III frames (mono, 44.1 kHz,
 * 128 kbit/s) to dir/name at the real-time rate, and reports the input level (0, silence) to the
 * VoiceListener on the UI thread about ten times a second. stopRecording() closes the file.
 */
package com.buihha.audiorecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.os.Handler;
import android.os.Looper;

public class Mp3Recorder {

	public interface VoiceListener {
		void onVoice(int db);
	}

	// 1152 samples at 44.1 kHz: 144 * 128000 / 44100 = 417 bytes, side info all zero = silence
	private static final int FRAME_BYTES = 417;
	private static final double FRAME_MS = 1152 * 1000.0 / 44100;

	private String mDir;
	private String mName;
	private VoiceListener mListener;
	private volatile boolean mRecording;
	private Thread mThread;
	private FileOutputStream mOut;
	private IOException mError;

	public void setFilePath(String dir, String name) {
		mDir = dir;
		mName = name;
	}

	public void setVoiceListener(VoiceListener listener) {
		mListener = listener;
	}

	public void startRecording() throws IOException {
		new File(mDir).mkdirs();
		mOut = new FileOutputStream(new File(mDir, mName));
		mRecording = true;
		final long start = System.currentTimeMillis();
		final Handler main = new Handler(Looper.getMainLooper());
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] frame = new byte[FRAME_BYTES];
				frame[0] = (byte) 0xFF;
				frame[1] = (byte) 0xFB;
				frame[2] = (byte) 0x90;
				frame[3] = (byte) 0xC0;
				long written = 0;
				while (mError == null) {
					try {
						// frames up to now; once stopped, up to the stop
						long due = (long) ((System.currentTimeMillis() - start) / FRAME_MS);
						for (; written < due; written++) {
							mOut.write(frame);
						}
					} catch (IOException e) {
						mError = e;
					}
					if (!mRecording) {
						break;
					}
					main.post(new Runnable() {
						@Override
						public void run() {
							if (mRecording) {
								mListener.onVoice(0);
							}
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		mThread.start();
	}

	public void stopRecording() throws IOException {
		if (mThread == null) {
			return;
		}
		mRecording = false;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		mThread = null;
		mOut.close();
		if (mError != null) {
			throw mError;
		}
	}
}
