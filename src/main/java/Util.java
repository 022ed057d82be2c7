import com.wm.app.b2b.server.Service;
import com.wm.util.Debug;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Settings, XML conversions, database and transaction log helpers shared by Router, MXOut and MXIn.
 */
public final class Util
{
	/**
	 * Read once, when the class loads, from packages/<package>/config/mxIntegration.cfg relative to
	 * the server's working directory; an empty Values when the file is missing.
	 */
	static Values config = loadConfig();
	/** Folder of the files written for TOFILE destinations and of transactions.log. */
	static String filePath = config.getString("filePath") != null ? config.getString("filePath") : ".";

	private static final AtomicLong fileCounter = new AtomicLong();
	private static final Hashtable dbConnections = new Hashtable();

	private static Values loadConfig()
	{
		String sep = File.separator;
		File file = new File("packages" + sep + Service.getPackageName(null) + sep + "config" + sep + "mxIntegration.cfg");
		try
		{
			return (Values) new IDataXMLCoder().readFromFile(file);
		} catch (Exception e)
		{
			Debug.log(1, "Util - can't read settings " + file + ": " + e);
			return new Values();
		}
	}

	private static Values getConnection(String name)
	{
		Values connections = config.getValues("Connections");
		return (connections == null || name == null) ? null : connections.getValues(name);
	}

	/** The mapDir of the connection; null when the connection or its mapDir is missing. */
	public static String getMapDirName(String name)
	{
		Values connection = getConnection(name);
		return connection == null ? null : connection.getString("mapDir");
	}

	public static String getDefaultExtSysName()
	{
		return config.getString("defaultExtSys");
	}

	public static String getHttpUrl(String connKey)
	{
		Values connection = getConnection(connKey);
		return connection == null ? null : connection.getString("url");
	}

	/** A new name on every call: the interface, the time and a counter. */
	public static String getFileName(String inter)
	{
		return inter + "_" + System.currentTimeMillis() + "_" + fileCounter.incrementAndGet() + ".xml";
	}

	/** The folder that holds the services of a service folder such as mxIntegration.JMIGFlows.ERP. */
	public static String getFilePath(String serviceDir)
	{
		String sep = File.separator;
		return "packages" + sep + Service.getPackageName(null) + sep + "ns" + sep + serviceDir.replace(".", sep);
	}

	public static String valuesToXMLString(Values values) throws Exception
	{
		return Utils.IDataToString(values);
	}

	public static Values XMLStringToValues(String xml) throws Exception
	{
		return (Values) Utils.StringToIData(xml);
	}

	/** Parses xmldata of the request, with its makeArrays and recordName, and returns boundNode. */
	public static Values XMLStringToValues(Values request) throws Exception
	{
		Service.doInvoke("pub.web", "stringToDocument", request);
		return Service.doInvoke("pub.web", "documentToRecord", request).getValues("boundNode");
	}

	public static String valuesToValuesXMLString(Values values) throws Exception
	{
		return new String(new XMLCoder().encodeToBytes(values), "UTF-8");
	}

	public static String removeNewLineChars(String s)
	{
		return s.replace("\r", "").replace("\n", "");
	}

	/**
	 * A JDBC connection, with auto-commit off, from params or, when params is null, from the
	 * Databases settings of connectKey. It is kept and handed out again until cleanup().
	 */
	public static synchronized Connection getDBConnection(String connectKey, Values params) throws Exception
	{
		Connection con = (Connection) dbConnections.get(connectKey);
		if (con == null)
		{
			if (params == null)
				params = config.getValues("Databases").getValues(connectKey);
			con = DriverManager.getConnection(params.getString("url"), params.getString("userName"), params.getString("password"));
			con.setAutoCommit(false);
			dbConnections.put(connectKey, con);
		}
		return con;
	}

	public static synchronized void cleanup()
	{
		for (Enumeration en = dbConnections.elements(); en.hasMoreElements();)
		{
			try
			{
				((Connection) en.nextElement()).close();
			} catch (Exception e)
			{
				Debug.log(2, "Util.cleanup() - " + e);
			}
		}
		dbConnections.clear();
	}

	/**
	 * Inserts one row for each record of the ER (useER) or IR into the table named by its
	 * CONTROLAREA INTERFACE_TABLE, one column for each String field of its DATAAREA HEADER. No
	 * commit. On failure the reason goes into errorCode of mxData and false is returned.
	 */
	public static boolean FillInterfaceTable(Connection con, String schemaOwner, Values mxData, boolean useER)
	{
		Values records = mxData.getValues(useER ? "ER" : "IR");
		try
		{
			for (Enumeration en = records.keys(); en.hasMoreElements();)
			{
				String key = (String) en.nextElement();
				if (key.startsWith("@"))
					continue;
				Values record = records.getValues(key);
				Values controlArea = record.getValues("CONTROLAREA");
				String table = controlArea == null ? null : controlArea.getString("INTERFACE_TABLE");
				if (table == null)
				{
					mxData.put("errorCode", "Util.FillInterfaceTable() - No INTERFACE_TABLE for " + key);
					return false;
				}
				Values header = record.getValues("DATAAREA").getValues("HEADER");
				StringBuffer columns = new StringBuffer();
				StringBuffer marks = new StringBuffer();
				Vector fields = new Vector();
				for (Enumeration f = header.keys(); f.hasMoreElements();)
				{
					String field = (String) f.nextElement();
					if (!(header.get(field) instanceof String))
						continue;
					columns.append(fields.isEmpty() ? "" : ",").append(field);
					marks.append(fields.isEmpty() ? "?" : ",?");
					fields.add(header.get(field));
				}
				if (schemaOwner != null && !schemaOwner.equals(""))
					table = schemaOwner + "." + table;
				PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")");
				for (int i = 0; i < fields.size(); i++)
					ps.setString(i + 1, (String) fields.get(i));
				ps.executeUpdate();
				ps.close();
			}
			return true;
		} catch (Exception e)
		{
			mxData.put("errorCode", "Util.FillInterfaceTable() - " + e);
			return false;
		}
	}

	/**
	 * Appends a line to transactions.log in filePath: time, status (1 sent, 2 failed), sender,
	 * destination, interface and the ER as one line of XML. Never throws.
	 */
	public static synchronized void logTransaction(Values er, String sender, String destination, String iface, int status)
	{
		try
		{
			String xml = er == null ? "" : removeNewLineChars(valuesToXMLString(er));
			Writer out = new OutputStreamWriter(new FileOutputStream(filePath + File.separator + "transactions.log", true), "UTF-8");
			out.write(new Date() + " " + status + " " + sender + " " + destination + " " + iface + " " + xml + System.getProperty("line.separator"));
			out.close();
		} catch (Exception e)
		{
			Debug.log(2, "Util.logTransaction() - " + e);
		}
	}
}
