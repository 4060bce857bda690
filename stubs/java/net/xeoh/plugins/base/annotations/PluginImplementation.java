// Stand-in (stubs/): JSPF's plugin annotation (no registry serves JSPF); it marks a class that a
// plugin host creates, as StreamingPluginHost does.
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginImplementation {}
