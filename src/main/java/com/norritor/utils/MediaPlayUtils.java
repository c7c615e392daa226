/*
 * Plays audio from a URL or a local file through one shared MediaPlayer held by a lazily created
 * singleton, and reports start, finish and error to a single MediaListener. playUrl and playFile
 * reset the player, set the source and prepare it asynchronously; onPrepared then starts playback
 * and sets isRunning. isRunning is cleared by pause, stop, completion and error. While it is set
 * and the player is playing, another playUrl or playFile call stops playback instead of loading
 * the new source.
 */
package com.norritor.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * 多媒体播放
 *
 */
public class MediaPlayUtils implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Event codes passed to MediaListener: start after preparing, finish on stop or completion,
     * and error on failure.
     */
    public static final int TYPE_START = 1;
    public static final int TYPE_FINISH = 2;
    public static final int TYPE_ERROR = 3;
    private MediaPlayer mediaPlayer; // 媒体播放器
    /**
     * True from onPrepared until pause, stop, completion or error. play() does not set it.
     */
    private boolean isRunning;
    private static MediaPlayUtils mediaUtils;
    private MediaListener listener;

    /**
     * Builds the player and registers this object for all four callbacks. A failure is only
     * logged, which may leave mediaPlayer null.
     */
    private MediaPlayUtils() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not synchronized. Every caller shares one player and one listener, so each setListener call
     * replaces the previous listener.
     */
    public static MediaPlayUtils getInstance() {
        if (null == mediaUtils) {
            mediaUtils = new MediaPlayUtils();
        }
        return mediaUtils;
    }

    public void setListener(MediaListener listener) {
        this.listener = listener;
    }

    public void play() {
        // while playing, start again from the beginning (reset would drop the data source)
        if(mediaPlayer.isPlaying()){
            mediaPlayer.seekTo(0);
        }
        mediaPlayer.start();
    }

    /**
     * Works as a toggle. While playing, this stops playback and ignores the new URL. Otherwise it
     * resets and prepares asynchronously, and onPrepared starts playback. A source that cannot be
     * set reports TYPE_ERROR.
     */
    public void playUrl(String url){
        if(isRunning&&mediaPlayer.isPlaying()){
            this.stop();
        }else{
            try{
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();//prepare之后自动播放
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Reported by calling onError directly, which resets the player and sends
                // TYPE_ERROR. An IllegalStateException is only logged and sends no event.
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * Works as the same toggle as playUrl, using the local file's absolute path.
     */
    public void playFile(File file){
        if(isRunning&&mediaPlayer.isPlaying()){
            this.stop();
        }else{
            try{
                mediaPlayer.reset();
                mediaPlayer.setDataSource(file.getAbsolutePath());
                mediaPlayer.prepareAsync();//prepare之后自动播放
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * Clears isRunning, so a later playUrl or playFile reloads its source instead of taking the
     * stop branch.
     */
    public void pause() {
        isRunning = false;
        mediaPlayer.pause();
    }

    /**
     * Reports TYPE_FINISH even though playback did not complete. The player stays stopped until
     * the next reset and prepare in playUrl or playFile.
     */
    public void stop() {
        isRunning = false;
        if(mediaPlayer!=null){
            mediaPlayer.stop();
        }
        if (listener!=null) {
            listener.onMediaListener(TYPE_FINISH, mediaPlayer);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        isRunning = true;
        if (listener!=null) {
            listener.onMediaListener(TYPE_START, mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reset returns the player to idle, so the next playback needs playUrl or playFile to set
        // a source again.
        mp.reset();
        isRunning = false;
        if (listener!=null) {
            listener.onMediaListener(TYPE_FINISH, mp);
        }
    }

    /**
     * Also called directly from playUrl and playFile, where the return value is unused.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isRunning = false;
        mp.reset();
        if (listener!=null) {
            listener.onMediaListener(TYPE_ERROR, mp);
        }
        return false;
    }

    public interface MediaListener{
        void onMediaListener(int type,MediaPlayer mp);
    }

}
