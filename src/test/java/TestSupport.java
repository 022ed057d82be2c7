import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;

/**
 * Settings of the tests: files go to a temporary folder, and the test destinations are added to
 * the connections the package read from its settings file.
 */
abstract class TestSupport
{
	static final File dir = new File(System.getProperty("java.io.tmpdir"), "mx" + System.nanoTime());
	static final String H2 = "jdbc:h2:mem:iface;DB_CLOSE_DELAY=-1";

	static
	{
		dir.mkdirs();
		Util.filePath = dir.getPath();
		System.setProperty("inbox", dir.getPath());
		MXOut.config.put("MAPPED", v("type", "TOFILE", "doLogging", "Yes", "mapDir", "test.TestFlows"));
		MXOut.config.put("EXT", v("type", "EXTSYS", "doLogging", "Yes", "mapDir", "NOMAP"));
		MXOut.config.put("NONE", v("type", "NONE"));
		MXOut.config.put("DB", v("type", "DATABASE"));
		MXOut.config.put("DBMQ", v("type", "DATABASE"));
		MXOut.config.put("LOCAL", v("type", "B2B", "userName", "u", "password", "p", "useWMMQ", "No", "extmethodname", "TestFlows:receive"));
		MXOut.config.put("LOCALMQ", v("type", "B2B", "userName", "u", "password", "p", "useWMMQ", "Yes", "extmethodname", "TestFlows:receive"));
		MXOut.config.put("NOMETHOD", v("type", "B2B", "userName", "u", "password", "p", "useWMMQ", "No"));
		MXOut.config.put("ODD", v("type", "FTP"));
		Util.config.getValues("Databases").put("MX.to.DB", v("url", H2));
		Util.config.getValues("Databases").put("MX.to.DBMQ", v("url", H2));
		Values mq = v("brokerURL", "vm://localhost?broker.persistent=false", "queue", "mx.out", "MQRecordType", "MAXIMO_VALUES", "enabled", "Yes");
		MQManager.MQConfig.put("NONE", mq);
		MQManager.MQConfig.put("DBMQ", mq);
		MQManager.MQConfig.put("ODD", mq);
	}

	static Values v(Object... pairs)
	{
		Values v = new Values();
		for (int i = 0; i < pairs.length; i += 2)
			v.put((String) pairs[i], pairs[i + 1]);
		return v;
	}

	/** Records holding one PO with the given PONUM and CONTROLAREA fields. */
	static Values record(String ponum, Object... controlArea)
	{
		return v("PO", v("CONTROLAREA", v(controlArea), "DATAAREA", v("HEADER", v("PONUM", ponum))));
	}

	/** The text of every file in the folder sub of the test folder ("" for the folder itself). */
	static String written(String sub) throws Exception
	{
		StringBuffer all = new StringBuffer();
		File[] files = new File(dir, sub).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].isFile())
				all.append(new String(Files.readAllBytes(files[i].toPath()), "UTF-8")).append('\n');
		return all.toString();
	}
}
