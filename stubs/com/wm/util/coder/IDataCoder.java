// Stands in for the integration server's API so that these services run here.
package com.wm.util.coder;

import com.wm.data.IData;
import java.io.File;
import java.io.IOException;

public abstract class IDataCoder {
	public abstract IData readFromFile(File f) throws IOException;

	public abstract void writeToFile(File f, IData data) throws IOException;
}
