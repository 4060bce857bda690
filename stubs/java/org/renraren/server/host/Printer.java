// Stand-in (stubs/): how the console host prints results and client messages; an IExternalizable
// value prints the values that its writeExternal writes.
package org.renraren.server.host;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.renraren.io.amf3.IDataOutput;
import org.renraren.io.amf3.IExternalizable;

public final class Printer {
	private Printer() {}

	public static String format(Object value) {
		if (value == null) {
			return "null";
		}
		if (value.getClass().isArray()) {
			List<Object> items = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				items.add(Array.get(value, i));
			}
			return format(items);
		}
		if (value instanceof Collection) {
			StringJoiner out = new StringJoiner(", ", "[", "]");
			for (Object item : (Collection<?>) value) {
				out.add(format(item));
			}
			return out.toString();
		}
		if (value instanceof Map) {
			Map<String, Object> sorted = new TreeMap<>();
			((Map<?, ?>) value).forEach((k, v) -> sorted.put(String.valueOf(k), v));
			StringJoiner out = new StringJoiner(", ", "{", "}");
			sorted.forEach((k, v) -> out.add(k + "=" + format(v)));
			return out.toString();
		}
		if (value instanceof IExternalizable) {
			StringJoiner out = new StringJoiner(", ", value.getClass().getSimpleName() + "(", ")");
			((IExternalizable) value).writeExternal(new IDataOutput() {
				public void writeUTF(String v) { out.add(format(v)); }
				public void writeInt(int v) { out.add(format(v)); }
				public void writeDouble(double v) { out.add(format(v)); }
				public void writeBoolean(boolean v) { out.add(format(v)); }
			});
			return out.toString();
		}
		return String.valueOf(value);
	}
}
