package com.obmevan.share.utils.resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds native libraries on the class path or the file system and loads them into the JVM.
 */
public final class NativeLoader {
    private static final Logger LOGGER = Logger.getLogger(NativeLoader.class.getSimpleName());

    private NativeLoader() {}

    /** A location a resource may resolve to; the url is null when it did not resolve. */
    public static final class JarURL {
        private final URL _url;

        public JarURL(URL $url) { _url = $url; }

        public URL url() { return _url; }
    }

    /** The locations tried for one resource name. */
    public static final class Guess {
        private final List<JarURL> _candidates;

        Guess(List<JarURL> $candidates) { _candidates = $candidates; }

        /** The locations that resolved, in the order they were tried. */
        public List<JarURL> getValid() {
            List<JarURL> valid = new ArrayList<JarURL>();
            for(JarURL candidate: _candidates) {
                if(candidate.url() != null) {
                    valid.add(candidate);
                }
            }
            return valid;
        }
    }

    /**
     * Resolves the name relative to the class (an absolute "/..." name from the class path root),
     * then through the class's loader from the class path root.
     */
    public static Guess guessResolvedLibnameForClass(String $name, Class<?> $class) {
        List<JarURL> candidates = new ArrayList<JarURL>();
        candidates.add(new JarURL($class.getResource($name)));
        ClassLoader loader = $class.getClassLoader() != null ? $class.getClassLoader() : ClassLoader.getSystemClassLoader();
        candidates.add(new JarURL(loader.getResource($name.startsWith("/") ? $name.substring(1) : $name)));
        return new Guess(candidates);
    }

    /** Copies what the url points to into the file, replacing its content. */
    public static boolean writeFromTo(URL $from, File $to, int $bufferSize) {
        try(InputStream in = $from.openStream(); OutputStream out = new FileOutputStream($to)) {
            byte[] buffer = new byte[Math.max(1, $bufferSize)];
            for(int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch(IOException $ex) {
            LOGGER.log(Level.WARNING, "Cannot copy " + $from + " to " + $to, $ex);
            return false;
        }
    }

    /**
     * Base of the classes whose native methods live in a library. Each library name is loaded
     * once per JVM, whichever class asks first; later requests for that name succeed at once.
     */
    public abstract static class LibraryMultiton {
        private static final Set<String> LOADED_NAMES = ConcurrentHashMap.newKeySet();
        private static final Map<Class<?>, String> LOADED_BY_CLASS = new ConcurrentHashMap<Class<?>, String>();

        protected LibraryMultiton() {}

        /** Whether a library has been loaded for this object's class. */
        public boolean isLibraryLoaded() {
            return LOADED_BY_CLASS.containsKey(getClass());
        }

        /**
         * Tries the candidates in order (null ones are skipped): each is a class path resource,
         * copied to a temporary file and loaded from there, or else a file path loaded as is.
         * Returns whether one of them is loaded.
         */
        public boolean load(String[] $candidates) {
            synchronized(LOADED_NAMES) {
                for(String candidate: $candidates) {
                    if(candidate == null) {
                        continue;
                    }
                    String name = new File(candidate).getName();
                    if(LOADED_NAMES.contains(name) || loadOne(candidate, name)) {
                        LOADED_NAMES.add(name);
                        LOADED_BY_CLASS.put(getClass(), name);
                        return true;
                    }
                }
                return false;
            }
        }

        private boolean loadOne(String $candidate, String $name) {
            try {
                File file = new File($candidate);
                List<JarURL> resources = guessResolvedLibnameForClass($candidate, getClass()).getValid();
                if(!resources.isEmpty()) {
                    int dot = $name.lastIndexOf('.');
                    file = File.createTempFile(dot > 0 ? $name.substring(0, dot) + "-" : $name + "-", dot > 0 ? $name.substring(dot) : null);
                    file.deleteOnExit();
                    if(!writeFromTo(resources.get(0).url(), file, 8192)) {
                        return false;
                    }
                } else if(!file.isFile()) {
                    return false;
                }
                System.load(file.getAbsolutePath());
                return true;
            } catch(IOException | UnsatisfiedLinkError $ex) {
                LOGGER.log(Level.WARNING, "Cannot load native library " + $candidate, $ex);
                return false;
            }
        }
    }
}
