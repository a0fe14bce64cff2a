/*
 * Exposes audio playback to JavaScript under the module name media. Play, stop, pause and resume
 * each wrap the call's success, fail and complete functions in a bean, hold them, and park the
 * bean in a per-action field before asking the shared MediaManagerUtil singleton to act. The
 * constructor registers one callback with that singleton. Each callback event finds the matching
 * parked bean, calls success or fail and then complete, releases the bean's functions and empties
 * the field. A new call of the same kind releases the bean already parked, so each action has at
 * most one pending bean, and stop also discards any parked pause and resume beans.
 */
package com.example.medium;

import android.Manifest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.whl.quickjs.wrapper.JSObject;
import com.whl.tiny.annotation.TinyMethod;
import com.whl.tiny.annotation.TinyModule;

import java.util.List;

@TinyModule(name = "media")
public class APIModule extends com.whl.tiny.core.TinyModule {
  private String TAG = "APIModule";
  /**
   * Bean of the play that is awaiting completion or error; null when no play is pending.
   */
  private PlayBean playBean;
  /**
   * Beans of stop, pause and resume calls awaiting their event; the singleton notifies these
   * events before its stop, pause and resume return, so each field must be set before that call.
   */
  private BaseBean stopBean;
  private BaseBean pauseBean;
  private BaseBean resumeBean;

  /**
   * Registers this module as the singleton's callback through init, which replaces any earlier
   * one, so the most recently constructed module receives all playback events.
   */
  public APIModule() {
    MediaManagerUtil.getInstance().init(new MediaManagerUtil.callback() {
      @Override
      public void onCompletion() {
        Log.d(TAG, "onCompletion");
        // After an error the player also fires completion, because the error listener returns
        // false; playBean is already null by then, so this returns early.
        if (playBean == null) return;
        if (playBean.getSuccess() != null) {
          playBean.getSuccess().call();
        }
        if (playBean.getComplete() != null) {
          playBean.getComplete().call();
        }
        // Releasing and nulling after the calls keeps a later event from firing the same JS
        // functions again.
        release(playBean);
        playBean = null;
      }

      @Override
      public void onError(String msg) {
        Log.d(TAG, "onError:" + msg);
        if (playBean == null) return;
        if (playBean.getFail() != null) {
          playBean.getFail().call(msg);
        }
        if (playBean.getComplete() != null) {
          playBean.getComplete().call();
        }
        release(playBean);
        playBean = null;
        ToastUtils.showShort("语音异常,请传入正确的音频文件");
      }

      @Override
      public void onStop() {
        Log.d(TAG, "onStop");
        if (stopBean != null) {
          if (stopBean.getSuccess() != null) {
            stopBean.getSuccess().call();
          }
          if (stopBean.getComplete() != null) {
            stopBean.getComplete().call();
          }
          release(stopBean);
          stopBean = null;
        }
        // Pending pause and resume beans are released without their functions being called.
        release(pauseBean);
        pauseBean = null;
        release(resumeBean);
        resumeBean = null;
      }

      @Override
      public void onPause() {
        Log.d(TAG, "onPause");
        if (pauseBean == null) return;
        if (pauseBean.getSuccess() != null) {
          pauseBean.getSuccess().call();
        }
        if (pauseBean.getComplete() != null) {
          pauseBean.getComplete().call();
        }
        release(pauseBean);
        pauseBean = null;
      }

      @Override
      public void onResume() {
        Log.d(TAG, "onResume");
        if (resumeBean == null) return;
        if (resumeBean.getSuccess() != null) {
          resumeBean.getSuccess().call();
        }
        if (resumeBean.getComplete() != null) {
          resumeBean.getComplete().call();
        }
        release(resumeBean);
        resumeBean = null;
      }
    });
  }

  /**
   * Expects filePath, type and optional success, fail and complete functions. A type of exactly
   * "assets" treats filePath as an asset name; any other or missing type treats it as a
   * file-system path.
   */
  @TinyMethod()
  public void playVoice(JSObject jsonObject) {
    if (jsonObject == null) {
      Log.d(TAG, "playAssetVoice jsonObject is null.");
      return;
    }
    PlayBean playBean = new PlayBean(jsonObject.getString("filePath"), jsonObject.getString("type"),
            jsonObject.getJSFunction("success"), jsonObject.getJSFunction("fail"), jsonObject.getJSFunction("complete"));
    // An older pending play is released without callbacks, so its success, fail and complete never
    // fire once a new play starts.
    if (this.playBean != null) {
      release(this.playBean);
      this.playBean = null;
    }
    if (!TextUtils.isEmpty(playBean.getType()) && "assets".equals(playBean.getType())) {
      // A rejected name calls fail with a message, then complete, and plays nothing; the new bean
      // is released without ever being parked.
      if (!MediaFile.isAudioNameType(playBean.getFilePath())) {
        Log.d(TAG, "请传入正确的音频文件");
        ToastUtils.showShort("请传入正确的音频文件");
        if (playBean.getFail() != null) {
          playBean.getFail().call("传入音频文件格式不正确");
        }
        if (playBean.getComplete() != null) {
          playBean.getComplete().call();
        }
        release(playBean);
        return;
      }
      // Held and parked before playback, because playAssetsAudio can report an error to onError
      // synchronously, and onError needs the bean in place.
      hold(playBean);
      this.playBean = playBean;
      MediaManagerUtil.getInstance().playAssetsAudio(getAndroidContext(), playBean.getFilePath());
    } else {
      if (!MediaFile.isAudioPathType(playBean.getFilePath())) {
        Log.d(TAG, "请传入正确的音频文件");
        ToastUtils.showShort("请传入正确的音频文件");
        if (playBean.getFail() != null) {
          playBean.getFail().call("传入音频文件格式不正确");
        }
        if (playBean.getComplete() != null) {
          playBean.getComplete().call();
        }
        release(playBean);
        return;
      }
      hold(playBean);
      this.playBean = playBean;
      // On Android 6.0 and later, storage permissions that are not yet granted are requested at
      // run time, and playback then starts only from onGranted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        PermissionUtils.permission(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).callback(new PermissionUtils.FullCallback() {
          public void onGranted(List<String> permissionsGranted) {
            MediaManagerUtil.getInstance().playSDCardAudio(playBean.getFilePath());
          }

          public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
            ToastUtils.showShort("请先同意权限申请");
            // A later play has already released this bean and taken or cleared the slot.
            if (APIModule.this.playBean != playBean) return;
            if (playBean.getFail() != null) {
              playBean.getFail().call("读写权限申请被拒绝");
            }
            if (playBean.getComplete() != null) {
              playBean.getComplete().call();
            }
            release(playBean);
            APIModule.this.playBean = null;
          }
        }).request();
      } else {
        MediaManagerUtil.getInstance().playSDCardAudio(playBean.getFilePath());
      }

    }
  }

  /**
   * A missing argument still parks an empty bean, so onStop runs its release path the same way;
   * any previous pending stop bean is released without its callbacks.
   */
  @TinyMethod()
  public void stopVoice(JSObject jsonObject) {
    final BaseBean stopBean;
    if (jsonObject == null) {
      stopBean = new BaseBean(null, null, null);
    } else {
      stopBean = new BaseBean(jsonObject.getJSFunction("success"), jsonObject.getJSFunction("fail"), jsonObject.getJSFunction("complete"));
    }

    if (this.stopBean != null) {
      release(this.stopBean);
      this.stopBean = null;
    }
    // Parked before stop(), because stop notifies onStop synchronously, and onStop consumes and
    // clears this field.
    hold(stopBean);
    this.stopBean = stopBean;
    MediaManagerUtil.getInstance().stop();
  }

  /**
   * Builds, parks and dispatches a pause bean as stopVoice does; onPause calls success and
   * complete and clears the field before this method returns.
   */
  @TinyMethod()
  public void pauseVoice(JSObject jsonObject) {
    final BaseBean pauseBean;
    if (jsonObject == null) {
      pauseBean = new BaseBean(null, null, null);
    } else {
      pauseBean = new BaseBean(jsonObject.getJSFunction("success"), jsonObject.getJSFunction("fail"), jsonObject.getJSFunction("complete"));
    }

    if (this.pauseBean != null) {
      release(this.pauseBean);
      this.pauseBean = null;
    }
    hold(pauseBean);
    this.pauseBean = pauseBean;
    MediaManagerUtil.getInstance().pause();
  }

  /**
   * Same pattern for resume; onResume consumes the bean before this method returns.
   */
  @TinyMethod()
  public void resumeVoice(JSObject jsonObject) {
    final BaseBean resumeBean;
    if (jsonObject == null) {
      resumeBean = new BaseBean(null, null, null);
    } else {
      resumeBean = new BaseBean(jsonObject.getJSFunction("success"), jsonObject.getJSFunction("fail"), jsonObject.getJSFunction("complete"));
    }

    if (this.resumeBean != null) {
      release(this.resumeBean);
      this.resumeBean = null;
    }
    hold(resumeBean);
    this.resumeBean = resumeBean;
    MediaManagerUtil.getInstance().resume();
  }

  /**
   * Reports the singleton's static pause flag, which pause sets only while playing.
   */
  @TinyMethod()
  public boolean isPauseVoice() {
    return MediaManagerUtil.getInstance().isPause();
  }

  /**
   * False when the singleton currently has no player, for example after an asset finished and
   * released it.
   */
  @TinyMethod()
  public boolean isPlayingVoice() {
    return MediaManagerUtil.getInstance().isPlaying();
  }

  /**
   * Holds each non-null function of the bean; every bean held here is later passed to release when
   * its event fires or a newer call replaces it.
   */
  private void hold(BaseBean baseBean) {
    if (baseBean.getSuccess() != null) {
      baseBean.getSuccess().hold();
    }
    if (baseBean.getFail() != null) {
      baseBean.getFail().hold();
    }
    if (baseBean.getComplete() != null) {
      baseBean.getComplete().hold();
    }
  }

  /**
   * Null-tolerant counterpart of hold, so callbacks can pass fields that may already be empty.
   */
  private void release(BaseBean baseBean) {
    if (baseBean == null) return;
    if (baseBean.getSuccess() != null) {
      baseBean.getSuccess().release();
    }
    if (baseBean.getFail() != null) {
      baseBean.getFail().release();
    }
    if (baseBean.getComplete() != null) {
      baseBean.getComplete().release();
    }
  }


}
