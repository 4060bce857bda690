/*
 * Static checks on system properties that report the OS family, the JVM's bitness and the temp
 * directory.
 */
package com.obmevan.share.utils.os;

import java.util.Locale;

/**
 * What the running JVM and operating system are.
 */
public final class OSSystemState {
    /**
     * Read once when the class loads and lower-cased with Locale.ROOT, so "Windows 10" matches
     * "windows" whatever the default locale is.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OSSystemState() {}

    public static boolean isWindows() { return OS_NAME.startsWith("windows"); }

    public static boolean isMac() { return OS_NAME.startsWith("mac"); }

    public static boolean isJVMArch64() {
        String model = System.getProperty("sun.arch.data.model");
        // Prefers the JVM's data model; without it, any os.arch containing "64", such as "amd64",
        // counts as 64-bit.
        return model != null ? model.equals("64") : System.getProperty("os.arch", "").contains("64");
    }

    public static String getOSTempDir() { return System.getProperty("java.io.tmpdir"); }
}
