// Stand-in for the script host's module registry (not served by any registry): keeps the models
// and classes that modules register, for the host to look up.
package com.whl.tiny.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TinyModuleManager {
  private static final Map<String, ModuleModel> models = new HashMap<>();
  private static final Map<String, Class<?>> classes = new HashMap<>();

  public static void register(String name, ModuleModel model) {
    models.put(name, model);
  }

  public static void register(String path, Class<?> clazz) {
    classes.put(path, clazz);
  }

  public static ModuleModel getModel(String name) {
    return models.get(name);
  }

  public static Class<?> getModuleClass(String path) {
    return classes.get(path);
  }

  /**
   * What the host knows of a module; each entry of methods reads
   * name-argCount-returnType-[argTypes].
   */
  public static class ModuleModel {
    public String apiNameSpace;
    public String componentNameSpace;
    public boolean lazy;
    public String className;
    public String path;
    public String packageName;
    public String value;
    public String link;
    public String linkName;
    public String interfaceName;
    public List<String> methods;
  }
}
