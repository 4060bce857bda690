// Stand-in (stubs/): the media server's map for AMF objects; RTMPClient decodes AMF0 objects into it.
package org.renraren.io.utils;

import java.util.LinkedHashMap;

public class ObjectMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
