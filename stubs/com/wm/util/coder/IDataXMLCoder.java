// Stands in for the integration server's API so that these services run here.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes an IData (a Values) in the XMLCoder form. */
public class IDataXMLCoder extends IDataCoder {
	public IData readFromFile(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return new XMLCoder().decode(in);
		}
	}

	public void writeToFile(File f, IData data) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			new XMLCoder().encode(out, (Values) data);
		}
	}
}
