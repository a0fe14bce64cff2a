/*
 * Wraps one Android MediaPlayer in a lazily created singleton and reports playback events to a
 * single registered callback. Playing from a path prepares synchronously and starts at once.
 * Playing an asset prepares asynchronously, starts in the prepared listener, and releases the
 * player on completion, so the next play recreates it. Pause, stop and resume act on the player
 * and a static pause flag, then notify the callback before returning. Player errors, setup
 * exceptions and empty assets are all reported through onError.
 */
package com.example.medium;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class MediaManagerUtil {
  private static String TAG = "MediaManager";
  private MediaPlayer mMediaPlayer;

  /**
   * Static, so it is shared across instances; set by pause or setPause and cleared by resume,
   * stop, reset and release.
   */
  private static boolean isPause = false;
  private callback callback;

  public interface callback{
    void onCompletion();
    void onError(String msg);
    void onStop();
    void onPause();
    void onResume();
  }

  /**
   * Holder class: the JVM initializes Instance once, on the first call to getInstance, under
   * class-initialization locking.
   */
  private static class MediaManagerUtilIns {
    private static MediaManagerUtil Instance = new MediaManagerUtil();
  }

  public static MediaManagerUtil getInstance() {
    return MediaManagerUtilIns.Instance;
  }

  /**
   * Creates the first player with an error listener that resets it and reports a readable message;
   * returning false makes MediaPlayer also call its completion listener.
   */
  private MediaManagerUtil() {
    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        reset();
        if (callback != null) {
          callback.onError(getErrorMsg(what, extra));
        }
        return false;
      }
    });
  }

  /**
   * Replaces the single callback; events raised before init find it null and are dropped.
   */
  public void init(MediaManagerUtil.callback callback) {
    this.callback = callback;
  }

  /**
   * Recreates the player if an asset completion released it, and otherwise resets it so a new data
   * source can be set.
   */
  public void playSDCardAudio(final String filePath) {
    if (mMediaPlayer == null) {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
          reset();
          if (callback != null) {
            callback.onError(getErrorMsg(what, extra));
          }
          return false;
        }
      });
    } else {
      reset();
    }
    try {
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // The completion listener is set on every play, because asset playback installs a different
      // one that releases the player.
      mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          if (callback != null) {
            callback.onCompletion();
          }
        }
      });
      mMediaPlayer.setDataSource(filePath);
      // prepare blocks until the file is ready; any exception here, such as a missing file, goes
      // to onError with the exception text.
      mMediaPlayer.prepare();
      mMediaPlayer.start();
    } catch (Exception ex) {
      ex.printStackTrace();
      Log.e(TAG, ex.getMessage());
      if (callback != null) {
        callback.onError(ex.toString());
      }
    }
  }

  public void playAssetsAudio(Context context, final String name) {
    Log.d(TAG, "playAssetWordSound: try to play assets sound file. -> " + name);

    if (mMediaPlayer == null) {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
          reset();
          if (callback != null) {
            callback.onError(getErrorMsg(what, extra));
          }
          return false;
        }
      });
    } else {
      reset();
    }

    AssetFileDescriptor afd = null;
    try {
      Log.v(TAG, "Looking in assets.");
      // openFd works only for assets stored uncompressed in the package; other assets throw and
      // are reported through onError.
      afd = context.getApplicationContext().getAssets().openFd(name);

      // A null or zero-length descriptor is reported as an error, and the player is left reset
      // without a source.
      if (afd != null && afd.getLength() > 0) {
        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      } else {
        if (callback != null) {
          callback.onError("音频文件为空");
        }
        return;
      }

      mMediaPlayer.prepareAsync();

      // Start happens here rather than after prepareAsync, which returns before the player is
      // ready.
      mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          Log.d(TAG, "onPrepared: " + name);
          mediaPlayer.start();
        }
      });

      mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          // Releasing here nulls the player, so the next play takes the recreate branch.
          release();
          if (callback != null) {
            callback.onCompletion();
          }
          Log.d(TAG, "onCompletion: " + name);
        }
      });
    } catch (Exception e) {
      try {
        if (afd != null) {
          afd.close();
        }
      } catch (Exception ex) {
        Log.e(TAG, "Exception close fd: ", ex);
      }
      if (callback != null) {
        callback.onError(e.toString());
      }
    } finally {
      //关闭流
      if (afd != null) {
        try {
          afd.close();
        } catch (IOException ex) {
          Log.e(TAG, "Finally, close fd ", ex);
        }
      }
    }
  }

  public synchronized void pause() {
    // pause acts only while playing and stop also while paused, but both always notify, so
    // callers get a callback either way.
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.pause();
      isPause = true;
    }
    if (callback != null) {
      callback.onPause();
    }
  }

  /**
   * Checks the pause flag too because a paused player reports isPlaying false; e.g. pause then
   * stop still stops it and clears the flag.
   */
  public synchronized void stop() {
    if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || isPause)) {
      mMediaPlayer.stop();
      isPause = false;
    }
    if (callback != null) {
      callback.onStop();
    }
  }

  /**
   * Restarts only when the flag is set; resume without an earlier pause changes nothing but still
   * notifies.
   */
  public synchronized void resume() {
    if (mMediaPlayer != null && isPause) {
      mMediaPlayer.start();
      isPause = false;
    }
    if (callback != null) {
      callback.onResume();
    }
  }

  public boolean isPause() {
    return isPause;
  }

  public void setPause(boolean isPause) {
    MediaManagerUtil.isPause = isPause;
  }

  /**
   * Stops and frees the native player and drops the reference, so isPlaying then reports false and
   * the play methods rebuild it.
   */
  public void release() {
    if (mMediaPlayer != null) {
      isPause = false;
      mMediaPlayer.stop();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  /**
   * Returns the player to its idle state so a new data source can be set, and clears the pause
   * flag.
   */
  public synchronized void reset() {
    if (mMediaPlayer != null) {
      mMediaPlayer.reset();
      isPause = false;
    }
  }

  public synchronized boolean isPlaying() {
    return mMediaPlayer != null && mMediaPlayer.isPlaying();
  }

  /**
   * Maps what to its constant name; for an unlisted what, it maps extra to a MEDIA_INFO name
   * instead, and any other pair keeps the default text. For example, what equal to MEDIA_ERROR_IO
   * gives "MEDIA_ERROR_IO".
   */
  private String getErrorMsg(int what, int extra) {
    String error = "播放异常";
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        error = "MEDIA_ERROR_UNSUPPORTED";
        break;
      case MediaPlayer.MEDIA_ERROR_MALFORMED:
        error = "MEDIA_ERROR_MALFORMED";
        break;
      case MediaPlayer.MEDIA_ERROR_IO:
        error = "MEDIA_ERROR_IO";
        break;
      case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        error = "MEDIA_ERROR_TIMED_OUT";
        break;
      case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        error = "MEDIA_ERROR_UNKNOWN";
        break;
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        error = "MEDIA_ERROR_SERVER_DIED";
        break;
      case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        error = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
        break;
      default:
        // unknown error code, describe by the extra code instead
        switch (extra) {
          case MediaPlayer.MEDIA_INFO_UNKNOWN:
            error = "MEDIA_INFO_UNKNOWN";
            break;
          case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            error = "MEDIA_INFO_VIDEO_RENDERING_START";
            break;
          case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            error = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
            break;
          case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            error = "MEDIA_INFO_BUFFERING_START";
            break;
          case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            error = "MEDIA_INFO_BUFFERING_END";
            break;
          case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
            error = "MEDIA_INFO_BAD_INTERLEAVING";
            break;
          case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            error = "MEDIA_INFO_NOT_SEEKABLE";
            break;
          case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
            error = "MEDIA_INFO_METADATA_UPDATE";
            break;
        }
        break;
    }
    return error;
  }
}
