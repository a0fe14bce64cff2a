// Stand-in for the script host's annotation (not served by any registry): marks a class as a
// module that scripts reach under the given name.
package com.whl.tiny.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TinyModule {
  String name();
}
