// Stand-in (stubs/): a file under a scope's folder.
package org.renraren.server.api;

import java.io.File;
import java.io.IOException;

public interface Resource {
	File getFile() throws IOException;
}
