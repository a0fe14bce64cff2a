// Stand-in for the script engine's function value, which comes with the host. A function starts
// with one reference, that of the call that passed it in; calling it with none left fails, as a
// freed script value would.
package com.whl.quickjs.wrapper;

import java.util.function.Consumer;

public class JSFunction {
  private final Consumer<Object[]> body;
  private int references = 1;

  /** body is what the host runs when Java calls the function. */
  public JSFunction(Consumer<Object[]> body) {
    this.body = body;
  }

  public Object call(Object... args) {
    if (references <= 0) {
      throw new IllegalStateException("JSFunction called after it was released");
    }
    body.accept(args);
    // Always null; real calls return the result.
    return null;
  }

  public void hold() {
    references++;
  }

  public void release() {
    references--;
  }
}
