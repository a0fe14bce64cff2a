package com.example.medium;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.Toast;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.blankj.utilcode.util.Utils;
import com.whl.quickjs.wrapper.JSFunction;
import com.whl.quickjs.wrapper.JSObject;
import com.whl.tiny.core.TinyModule;
import com.whl.tiny.core.TinyModuleManager;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start. No script host is here, so this does its part: it hands the application Context to
 * the host stand-in, registers the module, creates the class that the model "media" names and
 * calls its methods as the model lists them, one step of the calls file (-Dcalls) a line. The
 * device's player is Robolectric's ShadowMediaPlayer, which plays every source for PLAY_MS.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
  /**
   * The pair that answerPermissions grants; tests grant it up front so that no dialog opens.
   */
  static final String[] STORAGE = {
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
  };
  /**
   * Every shadow player's duration, so waiting this many ms ends any play.
   */
  static final int PLAY_MS = 1000;

  /** Registers the module and creates the class that its model names, as the host does. */
  static Object load() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Must run before the module exists, since utilcodex shows the toasts and the permission
    // dialog.
    Utils.init(app);
    TinyModule.setAndroidContext(app);
    // Fills the registry; before it runs, getModel below gives null.
    TinyExternalRegisterClazz.register();
    String path = TinyModuleManager.getModel("media").path;
    return TinyModuleManager.getModuleClass(path).getDeclaredConstructor().newInstance();
  }

  /**
   * Calls a method that the model lists, by its name, argument count and argument type; with
   * values, the argument is a JSObject of them. The call's own reference to each function in values
   * ends when it returns.
   */
  static Object call(Object module, String name, Map<String, Object> values) throws Exception {
    for (String entry : TinyModuleManager.getModel("media").methods) {
      // Limit 4 keeps the argument list whole. Only one type is read: "[a.B]" gives "a.B".
      String[] parts = entry.split("-", 4);
      // The first entry with this name is the one called.
      if (!parts[0].equals(name)) continue;
      if (parts[1].equals("0")) return module.getClass().getMethod(name).invoke(module);
      Class<?> type = Class.forName(parts[3].substring(1, parts[3].length() - 1));
      JSObject argument = null;
      if (values != null) {
        argument = new JSObject();
        values.forEach(argument::setProperty);
      }
      try {
        return module.getClass().getMethod(name, type).invoke(module, argument);
      } finally {
        if (values != null) {
          for (Object value : values.values()) {
            if (value instanceof JSFunction) ((JSFunction) value).release();
          }
        }
      }
    }
    throw new NoSuchMethodException("media." + name);
  }

  /** The user's answer to the pending storage-permission dialog. */
  static void answerPermissions(boolean grant) {
    Application app = RuntimeEnvironment.getApplication();
    // Consumes the next started activity, so each call needs one pending permission request.
    Activity dialog = Robolectric.buildActivity(UtilsTransActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get();
    ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
    // Granted before the result arrives, so a check made there sees the grant.
    if (grant) shadowOf(app).grantPermissions(STORAGE);
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  @Test
  public void run() throws Exception {
    // Set before load so that every player made later gets it: no preparation delay and no errors.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PLAY_MS, 0));
    Object module = load();
    System.out.println("media: created " + module.getClass().getName());
    Application app = RuntimeEnvironment.getApplication();
    // Counts the toasts printed so far, so each step prints only the new ones.
    int toasts = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // Limit 2 keeps spaces inside the JSON: "playVoice {"type": "assets"}".
      String[] step = line.trim().split(" ", 2);
      // Blank lines and lines starting with # are skipped.
      if (step[0].isEmpty() || step[0].startsWith("#")) continue;
      System.out.println("> " + line.trim());
      if (step[0].equals("wait")) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step[1])));
      } else if (step[0].equals("grant") || step[0].equals("deny")) {
        answerPermissions(step[0].equals("grant"));
      } else {
        Object result = call(module, step[0], step.length > 1 ? values(step[0], step[1]) : null);
        if (result != null) System.out.println(step[0] + " -> " + result);
      }
      List<Toast> shown = shadowOf(app).getShownToasts();
      for (; toasts < shown.size(); toasts++) System.out.println("toast: " + text(shown.get(toasts)));
    }
  }

  /** utilcodex's toasts show their text in a view of their own. */
  static String text(Toast toast) {
    return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
  }

  /** A JSON object's values, with the functions that print what the module calls back. */
  private static Map<String, Object> values(String method, String json) throws Exception {
    Map<String, Object> values = new HashMap<>();
    JSONObject object = new JSONObject(json);
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      values.put(key, object.get(key));
    }
    // These replace any success, fail or complete given in the JSON. fail prints args[0], so it
    // needs at least one argument.
    values.put("success", new JSFunction(args -> System.out.println(method + " success")));
    values.put("fail", new JSFunction(args -> System.out.println(method + " fail " + args[0])));
    values.put("complete", new JSFunction(args -> System.out.println(method + " complete")));
    return values;
  }
}
