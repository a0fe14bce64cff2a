// Stand-in for the script host's module base class (not served by any registry): gives each
// module the application Context that the host hands over.
package com.whl.tiny.core;

import android.content.Context;

public abstract class TinyModule {
  private static Context androidContext;

  /** Called by the host before it creates any module. */
  public static void setAndroidContext(Context context) {
    androidContext = context.getApplicationContext();
  }

  public Context getAndroidContext() {
    return androidContext;
  }
}
