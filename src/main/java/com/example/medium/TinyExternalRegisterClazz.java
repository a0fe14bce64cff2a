/*
 * Registers the media module with TinyModuleManager under two keys: its JS name, with a model
 * describing namespaces, class and callable methods, and its fully qualified class name, with the
 * class itself.
 */
package com.example.medium;

import com.whl.tiny.core.TinyModuleManager;

import java.util.Arrays;

public class TinyExternalRegisterClazz {

  public static void register() {
    APIModuleModel apiModuleModel = new APIModuleModel();
    TinyModuleManager.register("media", apiModuleModel);
    TinyModuleManager.register("com.example.medium.APIModule", APIModule.class);
  }

  public static class APIModuleModel extends TinyModuleManager.ModuleModel{
    public APIModuleModel() {
      this.apiNameSpace = "TinyAPI";
      this.componentNameSpace = "DOM";
      this.lazy = false;
      this.className = "APIModule";
      this.path = "com.example.medium.APIModule";
      this.packageName = "com.example.medium";
      this.value = "media";
      this.link = "";
      this.linkName = "";
      this.interfaceName = "";
      // Each entry reads name, argument count, return type and bracketed parameter types, joined
      // by hyphens, matching the six TinyMethod methods of APIModule; e.g. isPauseVoice takes 0
      // arguments and returns boolean.
      methods = Arrays.asList(
      "playVoice-1-void-[com.whl.quickjs.wrapper.JSObject]",
      "stopVoice-1-void-[com.whl.quickjs.wrapper.JSObject]",
      "pauseVoice-1-void-[com.whl.quickjs.wrapper.JSObject]",
      "resumeVoice-1-void-[com.whl.quickjs.wrapper.JSObject]",
      "isPauseVoice-0-boolean-[]",
      "isPlayingVoice-0-boolean-[]"
      );
    }
  }
}
