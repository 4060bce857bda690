// Stand-in (stubs/): JSPF's annotation of the method a plugin host calls when it shuts down.
package net.xeoh.plugins.base.annotations.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Shutdown {}
