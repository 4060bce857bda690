// Stand-in (stubs/): values read in order by IExternalizable.readExternal.
package org.renraren.io.amf3;

public interface IDataInput {
	String readUTF();

	int readInt();

	boolean readBoolean();
}
