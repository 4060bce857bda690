// Stand-in (stubs/): values written in order by IExternalizable.writeExternal.
package org.renraren.io.amf3;

public interface IDataOutput {
	void writeUTF(String value);

	void writeInt(int value);

	void writeDouble(double value);

	void writeBoolean(boolean value);
}
