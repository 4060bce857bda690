// Stand-in (stubs/): JSPF's annotation of the method a plugin host calls after creating the plugin
// and injecting its fields.
package net.xeoh.plugins.base.annotations.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Init {}
