// Stand-in for the script engine's object value, which comes with the host: a script object's
// values by key.
package com.whl.quickjs.wrapper;

import java.util.HashMap;
import java.util.Map;

public class JSObject {
  private final Map<String, Object> values = new HashMap<>();

  public void setProperty(String key, Object value) {
    values.put(key, value);
  }

  public String getString(String key) {
    Object value = values.get(key);
    return value instanceof String ? (String) value : null;
  }

  public JSFunction getJSFunction(String key) {
    Object value = values.get(key);
    return value instanceof JSFunction ? (JSFunction) value : null;
  }
}
