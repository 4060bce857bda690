// Stand-in (stubs/): an object that writes and reads its own AMF3 form.
package org.renraren.io.amf3;

public interface IExternalizable {
	void readExternal(IDataInput input);

	void writeExternal(IDataOutput output);
}
