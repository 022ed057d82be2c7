/*
 * Static helpers for webMethods IData pipelines. A config file stored as XML-encoded IData is read
 * and written at one path that is fixed when the class loads. Keys are read, set, replaced or
 * removed through short-lived cursors, and XML strings are converted to and from IData by invoking
 * pub.web services. findTagValue uses get to follow a dotted key path down nested IData.
 */
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.StringTokenizer;

public class Utils {
	/**
	 * Computed once at class initialization; loadConfig and saveConfig both resolve the file only
	 * through this value.
	 */
	private static String CONFIG_FILE_PATH= "packages"+File.separator+Service.getPackageName(null)+File.separator+"config"+File.separator+"mroAssignment.cfg";

	public Utils() {
	}

	// Leaves the path as it was set at class load.
	public static void setConfigFilePath() {
	}

	public static String getConfigFilePath(){
		return CONFIG_FILE_PATH;
	}

	public static IData loadConfig() throws Exception {
		String fileName = Utils.getConfigFilePath();
		IDataCoder coder = new IDataXMLCoder();

		// A missing file is not an error: callers get null and must handle it.
		if (new File(fileName).exists()) {
			IData pipelineData = coder.readFromFile(new File(fileName));
			Debug.log(5, "In Utils.loadConfig(), AM file found");
			return pipelineData;
		}
		else {
			Debug.log(5, "In Utils.loadConfig(), AM file NOT found. returning null.");
			return null;            
		}
	}

	/**
	 * Synchronized so two saves cannot write the file at once; loadConfig does not take this lock.
	 */
	public static synchronized void saveConfig(IData pipeline) throws Exception {
		String fileName = Utils.getConfigFilePath();
		IDataCoder coder = new IDataXMLCoder();
		coder.writeToFile(new File(fileName), pipeline);
	}

	public static Object get(IData pipeline, String var) {
		IDataCursor cursor = pipeline.getCursor();
		// Only the first entry of a duplicated key is returned; the cursor is destroyed on both
		// branches.
		if (cursor.first(var)) {
			Object o = cursor.getValue();
			cursor.destroy();
			return o;
		}
		else {
			cursor.destroy();
			return null;
		}
	}


	public static void put(IData pipeline, String var, Object value) {
		IDataCursor cursor = pipeline.getCursor();
		// Every existing entry for var is removed before the insert. For example, a pipeline
		// holding two "a" keys ends with a single "a".
		boolean found = cursor.first(var);
		while (found) {
			cursor.delete();
			found = cursor.first(var);
		}

		cursor.insertAfter(var, value);
		cursor.destroy();
	}

	public static void replaceValue(IData pipeline, String var, Object value) {
		IDataCursor cursor = pipeline.getCursor();

		// Unlike put, only the first matching entry changes and later duplicates stay.
		if (cursor.first(var)) {
			cursor.setValue(value);
		}
		else {
			cursor.insertBefore(var, value);
		}
		cursor.destroy();
	}

	public static void deleteAll(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();

		// An empty pipeline skips the loop.
		boolean someLeft = cursor.first();
		while ( someLeft ) {
			someLeft = cursor.delete();
		}
		cursor.destroy();
	}

	public static void deleteKey(IData pipeline, String key) {
		IDataCursor cursor = pipeline.getCursor();

		boolean found = cursor.first(key);
		while ( found ) {
			cursor.delete();
			found = cursor.first(key);
		}
		cursor.destroy();
	}       

	public static IData StringToIData(String xml)throws Exception{

		IData inData = IDataFactory.create();
		IData outData = null;
		//setting the input to the xmldata variable
		Utils.put(inData,"xmldata",xml);
		Utils.put(inData,"encoding","autoDetect");
		// documentToRecord works on what stringToDocument left in the same pipeline, so the order
		// is fixed; the result is then read from boundNode.
		Service.doInvoke("pub.web", "stringToDocument", inData);
		Service.doInvoke("pub.web", "documentToRecord", inData);
		outData= (IData)Utils.get(inData,"boundNode");
		return outData;
	}

	public static String IDataToString(IData inData)throws Exception{
		IData outData = IDataFactory.create();
		Utils.put(outData,"boundNode",inData);
		Utils.put(outData,"encode","true");
		Service.doInvoke("pub.web", "recordToDocument", outData);
		String strData = (String)Utils.get(outData,"xmldata");
		return strData;
	}

	public static String findTagValue(IData data, String completeTagName) throws Exception{
		Debug.log(5, "Utils.findTagValue(), completeTagName is:"+completeTagName);
		Debug.log(5, "In Utils.findTagValue() - mrodata is :"+data);
		// A null or blank path yields an empty string, not null.
		if(completeTagName == null || completeTagName.trim().equals(""))
			return "";
		Object obj = data;
		StringTokenizer st = new StringTokenizer(completeTagName, ".");
		while(st.hasMoreTokens()){
			String temp = st.nextToken();
			Debug.log(5, "tagName is:"+temp);
			if(temp == null || temp.equals("")){
				ErrorHandler.writeError("TagName '"+ completeTagName+"' is Incorrect in the config file", null, true /*dothrow*/);
				return null;
			}
			// Each token descends one level: "order.header.id" reads order, then header, then id.
			// Intermediate values must be IData or the cast fails.
			obj = Utils.get((IData)obj, temp);
			Debug.log(5, "currValue is:"+obj);
			// A missing key is reported through ErrorHandler, then thrown as an Exception naming
			// the full path.
			if(obj == null){
				ErrorHandler.writeError("The tag name '"+completeTagName+"' entered in configuration "
						+"doesn't match with xml received",null /*exception*/, true /*dothrow*/);
				throw new Exception("Error in tagName '"+completeTagName+"'");
			}
		}
		// A non-String leaf makes this cast fail.
		String value = (String)obj;
		Debug.log(5, "tagValue is:"+value);
		return value;
	}

}
