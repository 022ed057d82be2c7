import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;

import org.junit.jupiter.api.Test;

class UtilsTest extends TestSupport
{
	@Test
	void configSavedThenLoaded() throws Exception
	{
		File file = new File(Utils.getConfigFilePath());
		// Before the first save, loadConfig gives null. The finally deletes the file, so the test
		// starts empty again on the next run.
		assertNull(Utils.loadConfig());
		try
		{
			Utils.saveConfig(v("rule", v("tag", "PO.PONUM")));
			assertEquals("PO.PONUM", ((Values) Utils.loadConfig()).getValues("rule").getString("tag"));
		} finally
		{
			file.delete();
		}
	}

	@Test
	void pipelineHelpersAndDuplicateKeys()
	{
		Values p = new Values();
		IDataCursor c = p.getCursor();
		c.insertAfter("k", "1");
		c.insertAfter("k", "2");
		c.insertAfter("x", "3");
		Utils.replaceValue(p, "k", "R");
		assertEquals("{k=R, k=2, x=3}", p.toString());
		Utils.replaceValue(p, "y", "Y");
		Utils.put(p, "k", "P");
		// The expected text shows what happened: replaceValue appended the absent y at the end,
		// and put dropped both k entries and then appended k after y.
		assertEquals("{x=3, y=Y, k=P}", p.toString());
		assertEquals("3", Utils.get(p, "x"));
		assertNull(Utils.get(p, "z"));
		Utils.deleteKey(p, "y");
		assertEquals("{x=3, k=P}", p.toString());
		Utils.deleteAll(p);
		assertEquals("{}", p.toString());
	}

	@Test
	void xmlToIDataAndBack() throws Exception
	{
		IData data = Utils.StringToIData("<PO><PONUM>7</PONUM><LINE>1</LINE><LINE>2</LINE></PO>");
		assertEquals("<PO><PONUM>7</PONUM><LINE>1</LINE><LINE>2</LINE></PO>", Utils.IDataToString(data));
	}

	@Test
	void tagValueAtADottedPath() throws Exception
	{
		IData data = Utils.StringToIData("<PO><HEADER><PONUM>7</PONUM></HEADER></PO>");
		assertEquals("7", Utils.findTagValue(data, "PO.HEADER.PONUM"));
		// A blank path gives an empty string, not an exception.
		assertEquals("", Utils.findTagValue(data, " "));
		Exception e = assertThrows(Exception.class, () -> Utils.findTagValue(data, "PO.LINE.PONUM"));
		assertTrue(e.getMessage().contains("'PO.LINE.PONUM'"));
	}
}
