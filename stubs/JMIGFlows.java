/*
 * Stand-in for the package's flow services in folder mxIntegration.JMIGFlows, which the stand-in
 * server cannot run, and for the systems behind them: http posts with the JDK's HTTP client;
 * ProcessMXIn and ProcessOAGIn (the MAXIMO system's inbound) and ProcessExtIn (an external
 * system's inbound) drop the record as a file into an inbox folder.
 */
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public final class JMIGFlows
{
	/** Posts xmldata to url with content_type; puts header (status, statusMessage) and result. */
	public static final Values http(Values pipeline) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(pipeline.getString("url")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", pipeline.getString("content_type"));
		OutputStream out = c.getOutputStream();
		out.write(pipeline.getString("xmldata").getBytes("UTF-8"));
		out.close();
		int status = c.getResponseCode();
		Values header = new Values();
		header.put("status", String.valueOf(status));
		String message = c.getHeaderField("X-Status-Message");
		header.put("statusMessage", message != null ? message : c.getResponseMessage());
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		pipeline.put("header", header);
		pipeline.put("result", in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
		return pipeline;
	}

	public static final Values ProcessMXIn(Values pipeline) throws Exception
	{
		return deliver("ProcessMXIn", pipeline);
	}

	public static final Values ProcessOAGIn(Values pipeline) throws Exception
	{
		return deliver("ProcessOAGIn", pipeline);
	}

	public static final Values ProcessExtIn(Values pipeline) throws Exception
	{
		return deliver("ProcessExtIn", pipeline);
	}

	/** Writes xmldata to a new file in <inbox>/<flow>; result names the file as confirmation. */
	private static Values deliver(String flow, Values pipeline) throws Exception
	{
		Values result = new Values();
		try
		{
			File dir = new File(System.getProperty("inbox", "inbox"), flow);
			dir.mkdirs();
			File file = File.createTempFile("rec", ".xml", dir);
			Files.write(file.toPath(), pipeline.getString("xmldata").getBytes("UTF-8"));
			result.put("errorCode", "OK");
			result.put("confirmation", file.getName());
		} catch (IOException e)
		{
			result.put("errorCode", e.toString());
		}
		pipeline.put("result", Utils.IDataToString(result));
		return pipeline;
	}
}
