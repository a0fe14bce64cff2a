package com.example.medium;

import com.whl.quickjs.wrapper.JSFunction;

/**
 * A JS play call: the audio's file path or asset name, its type ("assets" or none) and the call's
 * optional functions.
 */
public class PlayBean extends BaseBean {
  private String filePath;
  private String type;

  /**
   * success, fail and complete go to BaseBean exactly as passed, null included.
   */
  public PlayBean(String filePath, String type, JSFunction success, JSFunction fail, JSFunction complete) {
    super(success, fail, complete);
    this.filePath = filePath;
    this.type = type;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getType() {
    return type;
  }
}
