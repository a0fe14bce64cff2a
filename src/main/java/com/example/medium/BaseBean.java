/*
 * Carries the three optional JS functions (success, fail and complete) that a media call passes
 * in; any of them may be null, so users check each one before calling, holding or releasing it.
 */
package com.example.medium;

import com.whl.quickjs.wrapper.JSFunction;

public class BaseBean {
  private JSFunction success;
  private JSFunction fail;
  private JSFunction complete;

  public BaseBean(JSFunction success, JSFunction fail, JSFunction complete) {
    this.success = success;
    this.fail = fail;
    this.complete = complete;
  }

  public JSFunction getSuccess() {
    return success;
  }

  public void setSuccess(JSFunction success) {
    this.success = success;
  }

  public JSFunction getFail() {
    return fail;
  }

  public void setFail(JSFunction fail) {
    this.fail = fail;
  }

  public JSFunction getComplete() {
    return complete;
  }

  public void setComplete(JSFunction complete) {
    this.complete = complete;
  }
}
