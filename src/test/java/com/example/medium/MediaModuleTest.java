/*
 * Drives the media module through MediaExample.call as the host would, with every callback
 * recording into calls so each test can assert the exact order of success, fail and complete.
 * Robolectric's ShadowMediaPlayer plays each source for PLAY_MS, and virtual time only moves when
 * idle runs the main looper. The error field is read by the media info provider each time a source
 * is set, so a test sets it before the playVoice it should affect. Permission dialogs are answered
 * through MediaExample.answerPermissions, or skipped by granting STORAGE up front.
 */
package com.example.medium;

import static android.os.Looper.getMainLooper;
import static com.example.medium.MediaExample.PLAY_MS;
import static com.example.medium.MediaExample.STORAGE;
import static com.example.medium.MediaExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.media.MediaPlayer;
import android.widget.Toast;
import com.whl.quickjs.wrapper.JSFunction;
import com.whl.tiny.annotation.TinyMethod;
import com.whl.tiny.core.TinyModuleManager;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each method of the media module, called as the host calls it, and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediaModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each entry is a callback's name, or its name, a space and its first argument, in the order the
   * module called them.
   */
  private final List<String> calls = new ArrayList<>();
  /** A player error (what, extra) that the next source raises as it starts, or none. */
  private int[] error;
  /**
   * Created fresh by MediaExample.load before every test and reached only by reflection through
   * call.
   */
  private Object module;

  @Before
  public void load() throws Exception {
    // The provider runs once per data source, so a change to error applies to the next playVoice
    // and not to a player already started.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(PLAY_MS, 0);
      // The error fires 10 ms into playback, so an idle(100) after playVoice is enough to reach
      // it.
      if (error != null) info.scheduleErrorAtOffset(10, error[0], error[1]);
      return info;
    });
    module = MediaExample.load();
    // Every test begins after a stopVoice with no argument, so it starts from a stopped state.
    call(module, "stopVoice", null);
  }

  @Test
  public void registersTheModuleWithItsMethods() throws Exception {
    TinyModuleManager.ModuleModel model = TinyModuleManager.getModel("media");
    assertEquals(APIModule.class, TinyModuleManager.getModuleClass(model.path));
    Set<String> declared = new HashSet<>();
    for (Method method : APIModule.class.getDeclaredMethods()) {
      if (!method.isAnnotationPresent(TinyMethod.class)) continue;
      List<String> types = new ArrayList<>();
      for (Class<?> type : method.getParameterTypes()) types.add(type.getName());
      // For a one-argument void method taking a JSObject, this builds
      // "name-1-void-[com.whl.quickjs.wrapper.JSObject]"; the space removal turns a list such as
      // "[a, b]" into "[a,b]".
      declared.add(method.getName() + "-" + method.getParameterCount() + "-"
          + method.getReturnType().getName() + "-" + types.toString().replace(" ", ""));
    }
    // Compared as sets, so the model must list every TinyMethod method and nothing else, in any
    // order.
    assertEquals(declared, new HashSet<>(model.methods));
  }

  @Test
  public void playsAnAssetToSuccessAndComplete() throws Exception {
    call(module, "playVoice", play("beep.wav", "assets"));
    idle(100);
    assertEquals(true, call(module, "isPlayingVoice", null));
    // After PLAY_MS more the shadow player reaches its end, so both callbacks have run and
    // playback has stopped.
    idle(PLAY_MS);
    assertEquals(List.of("success", "complete"), calls);
    assertEquals(false, call(module, "isPlayingVoice", null));
  }

  @Test
  public void playsAFilePathOnceStorageIsGranted() throws Exception {
    call(module, "playVoice", play("/sdcard/Music/song.mp3", null));
    // A file path first opens the storage dialog, so nothing plays until it is answered.
    assertEquals(false, call(module, "isPlayingVoice", null));
    MediaExample.answerPermissions(true);
    assertEquals(true, call(module, "isPlayingVoice", null));
    idle(PLAY_MS);
    assertEquals(List.of("success", "complete"), calls);
  }

  @Test
  public void pausesThePlayer() throws Exception {
    call(module, "playVoice", play("beep.wav", "assets"));
    idle(100);
    // The pause callbacks run within the call itself, with no idle in between.
    call(module, "pauseVoice", callbacks());
    assertEquals(List.of("success", "complete"), calls);
    assertEquals(true, call(module, "isPauseVoice", null));
    assertEquals(false, call(module, "isPlayingVoice", null));
  }

  @Test
  public void resumesThePausedPlayer() throws Exception {
    call(module, "playVoice", play("beep.wav", "assets"));
    idle(100);
    call(module, "pauseVoice", null);
    call(module, "resumeVoice", callbacks());
    assertEquals(List.of("success", "complete"), calls);
    assertEquals(false, call(module, "isPauseVoice", null));
    assertEquals(true, call(module, "isPlayingVoice", null));
  }

  @Test
  public void stopsThePlayerAndDropsAPendingPause() throws Exception {
    call(module, "playVoice", play("beep.wav", "assets"));
    idle(100);
    // A pause whose success throws in the script stays pending.
    JSFunction pauseComplete = record("pause complete");
    Map<String, Object> pause = new HashMap<>();
    pause.put("success", new JSFunction(args -> {
      throw new IllegalStateException("script error");
    }));
    pause.put("complete", pauseComplete);
    // The script error escapes the reflective invoke wrapped in InvocationTargetException, before
    // the pause's complete runs.
    assertThrows(InvocationTargetException.class, () -> call(module, "pauseVoice", pause));
    call(module, "stopVoice", callbacks());
    assertEquals(List.of("success", "complete"), calls);
    assertEquals(false, call(module, "isPlayingVoice", null));
    // Each function starts with one reference, which MediaExample.call drops on return; this throw
    // shows that no hold by the module on the pending complete outlives the stop.
    assertThrows(IllegalStateException.class, () -> pauseComplete.call());
    // The paused player was stopped, so a resume does not start it again.
    call(module, "resumeVoice", null);
    assertEquals(false, call(module, "isPlayingVoice", null));
  }

  @Test
  public void refusesANameOrPathThatIsNotAudio() throws Exception {
    call(module, "playVoice", play("notes.txt", "assets"));
    call(module, "playVoice", play("/sdcard/notes.txt", null));
    // A name and a path without an audio extension fail with the same message, and no permission
    // dialog is started for the path.
    assertEquals(List.of("fail 传入音频文件格式不正确", "complete", "fail 传入音频文件格式不正确", "complete"),
        calls);
    assertEquals("请传入正确的音频文件", latestToast());
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(false, call(module, "isPlayingVoice", null));
  }

  @Test
  public void failsOnAnEmptyOrMissingSource() throws Exception {
    call(module, "playVoice", play("empty.mp3", "assets"));
    call(module, "playVoice", play("missing.mp3", "assets"));
    // With storage already granted, the file path goes straight to the player, whose data source
    // throws the exception added below.
    shadowOf(app).grantPermissions(STORAGE);
    ShadowMediaPlayer.addException(toDataSource("/sdcard/missing.mp3"),
        new FileNotFoundException("/sdcard/missing.mp3"));
    call(module, "playVoice", play("/sdcard/missing.mp3", null));
    // The missing asset's fail text is the exception's toString with the asset name, while an
    // empty asset gets its own message.
    assertEquals(List.of("fail 音频文件为空", "complete",
        "fail java.io.FileNotFoundException: missing.mp3", "complete",
        "fail java.io.FileNotFoundException: /sdcard/missing.mp3", "complete"), calls);
  }

  @Test
  public void failsWhenStorageIsRefused() throws Exception {
    call(module, "playVoice", play("/sdcard/Music/song.mp3", null));
    // Refusing the dialog fails the pending play and shows a toast, and nothing starts.
    MediaExample.answerPermissions(false);
    assertEquals(List.of("fail 读写权限申请被拒绝", "complete"), calls);
    assertEquals("请先同意权限申请", latestToast());
    assertEquals(false, call(module, "isPlayingVoice", null));

    // A play that starts while the dialog is open takes the slot, and the refusal leaves it be.
    calls.clear();
    call(module, "playVoice", play("/sdcard/Music/song.mp3", null));
    call(module, "playVoice", play("beep.wav", "assets"));
    MediaExample.answerPermissions(false);
    // The refusal reaches the dialog after the asset has started, and the asset still plays
    // through to success and complete.
    idle(PLAY_MS + 100);
    assertEquals(List.of("success", "complete"), calls);
  }

  @Test
  public void failsWithThePlayerErrorsName() throws Exception {
    error = new int[] {MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0};
    call(module, "playVoice", play("beep.wav", "assets"));
    idle(100);
    assertEquals(List.of("fail MEDIA_ERROR_SERVER_DIED", "complete"), calls);
    assertEquals("语音异常,请传入正确的音频文件", latestToast());

    // The asset's player is released when it ends, so the file path gets a new one.
    calls.clear();
    shadowOf(app).grantPermissions(STORAGE);
    // With what 7 and extra MEDIA_INFO_BUFFERING_START, the fail text is the extra's constant
    // name.
    error = new int[] {7, MediaPlayer.MEDIA_INFO_BUFFERING_START};
    call(module, "playVoice", play("/sdcard/Music/song.mp3", null));
    idle(100);
    assertEquals(List.of("fail MEDIA_INFO_BUFFERING_START", "complete"), calls);
  }

  @Test
  public void knowsAudioFilesByExtension() {
    assertTrue(MediaFile.isAudioNameType("beep.WAV"));
    assertFalse(MediaFile.isAudioNameType("notes.txt"));
    assertFalse(MediaFile.isAudioNameType("mp3"));
    assertFalse(MediaFile.isAudioNameType(""));
    assertFalse(MediaFile.isAudioNameType(null));
    assertTrue(MediaFile.isAudioPathType("/sdcard/Music/song.ogg"));
    // The last segment is "notes", which has no dot, so the ".mp3" folder name does not count.
    assertFalse(MediaFile.isAudioPathType("/sdcard/song.mp3/notes"));
    assertFalse(MediaFile.isAudioPathType(null));
  }

  private void idle(long millis) {
    // Runs everything due on the main looper within the span, player events included.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private JSFunction record(String name) {
    return new JSFunction(args -> calls.add(args.length == 0 ? name : name + " " + args[0]));
  }

  private Map<String, Object> callbacks() {
    Map<String, Object> values = new HashMap<>();
    values.put("success", record("success"));
    values.put("fail", record("fail"));
    values.put("complete", record("complete"));
    return values;
  }

  private Map<String, Object> play(String filePath, String type) {
    // A null type marks filePath as a device path, and "assets" marks it as an asset name.
    Map<String, Object> values = callbacks();
    values.put("filePath", filePath);
    values.put("type", type);
    return values;
  }

  private String latestToast() {
    List<Toast> shown = shadowOf(app).getShownToasts();
    // Reads the most recent toast, so it only checks the text of the last toast shown.
    return MediaExample.text(shown.get(shown.size() - 1));
  }
}
