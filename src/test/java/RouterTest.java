/*
 * Exercises Router's inbound path (processDataIn) and outbound path (routeDataOut), with senders
 * and destinations either translated through the Translate service of test.TestFlows or passed
 * straight on, plus the helpers getDataIn, getRecordName and buildValidValues. Results are read
 * from errorCode, from retNode, from the files and transaction log lines that written returns, and
 * from what the flows received.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Values;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RouterTest extends TestSupport
{
	/**
	 * %s takes the PONUM; the only FILE in the template is the DESTINATION, which one inbound
	 * error case relies on when it replaces it.
	 */
	static final String PO = "<PO><CONTROLAREA><SENDER>MAPPED</SENDER><DESTINATION>FILE</DESTINATION><INTERFACE>PO</INTERFACE></CONTROLAREA><DATAAREA><HEADER><PONUM>%s</PONUM></HEADER></DATAAREA></PO>";

	@Test
	void inboundThroughTheSendersMap() throws Exception
	{
		// MAPPED has a map, so Translate runs before delivery and adds TRANSLATED yes after PONUM
		// in the written file.
		Values ret = Router.processDataIn(v("SENDER", "MAPPED", "serviceName", "Translate", "xmldata", String.format(PO, "in-map")));
		assertEquals("OK", ret.getString("errorCode"));
		assertEquals("OK", ret.getValues("retNode").getString("errorCode"));
		assertTrue(written("").contains("<PONUM>in-map</PONUM><TRANSLATED>yes</TRANSLATED>"));
	}

	@Test
	void inboundFromAnInterfaceTable() throws Exception
	{
		// An INTERTABLE sender passes mxdata values instead of XML; DESTINATION and ORGID from the
		// request are copied into every DATAKEY entry, including the second IR key that had none,
		// and the ER is what reaches the FILE destination.
		Values[] irKeys = { v("INTERFACE", "PO", "PONUM", "it-1"), v("PONUM", "it-2") };
		Values mxdata = v("IR", v("DATAKEY", irKeys), "ER", v("DATAKEY", new Values[] { v("INTERFACE", "PO", "PONUM", "it-er") }));
		Values ret = Router.processDataIn(v("SENDERTYPE", "INTERTABLE", "DESTINATION", "FILE", "ORGID", "EAGLE", "xmldata", v("mxdata", mxdata)));
		assertEquals("OK", ret.getString("errorCode"));
		assertEquals("EAGLE", irKeys[1].getString("ORGID"));
		assertTrue(written("").contains("<PONUM>it-er</PONUM><DESTINATION>FILE</DESTINATION><ORGID>EAGLE</ORGID>"));
	}

	@Test
	void inboundErrorsGoIntoRetNode()
	{
		// Each row holds request key/value pairs followed by the expected message; copyOf drops
		// that last element before the pairs are turned into a request.
		String[][] requests = {
			{ "SENDER", "FILE", "serviceName", "x", "No data specified" },
			{ "xmldata", "<PO/>", "serviceName", "x", "No SENDER specified" },
			{ "xmldata", "<PO/>", "SENDER", "FILE", "No serviceName specified" },
			{ "xmldata", "<PO/>", "SENDER", "NOWHERE", "serviceName", "x", "No mapDir found for sender NOWHERE" },
			{ "xmldata", String.format(PO, "x").replace("FILE", "NOWHERE"), "SENDER", "FILE", "serviceName", "x", "Destination is not defined NOWHERE" } };
		for (String[] r : requests)
		{
			Values ret = Router.processDataIn(v((Object[]) Arrays.copyOf(r, r.length - 1)));
			assertTrue(ret.getValues("retNode").getString("errorCode").contains(r[r.length - 1]), r[r.length - 1]);
		}
	}

	@Test
	void getDataInTakesNodeXmldataOrMessage() throws Exception
	{
		// xmldata gives a result wrapping mxdata (ER keyed by the root element) together with
		// node; node or message.messagebody alone give ER at the top level; with none of them
		// errorCode is set.
		Values fromXml = Router.getDataIn(v("xmldata", "<?xml version=\"1.0\"?><A><B>1</B></A>"));
		assertEquals("1", fromXml.getValues("mxdata").getValues("ER").getValues("A").getString("B"));
		Values fromNode = Router.getDataIn(v("node", fromXml.get("node")));
		assertEquals("1", fromNode.getValues("ER").getValues("A").getString("B"));
		Values fromMessage = Router.getDataIn(v("message", v("messagebody", "<A><B>2</B></A>")));
		assertEquals("2", fromMessage.getValues("ER").getValues("A").getString("B"));
		assertTrue(Router.getDataIn(new Values()).getString("errorCode").startsWith("can't get xmlData nor node"));
	}

	@Test
	void outboundWithoutMapGoesStraightToMXOut() throws Exception
	{
		// The spaces around FILE must be tolerated; FILE has no map and has doLogging No, so no
		// transaction line may appear.
		Values ret = Router.routeDataOut(v("mxdata", v("IR", record("out-nomap", "DESTINATION", " FILE ", "SENDER", "MX", "INTERFACE", "PO"))));
		assertEquals("OK", ret.getString("errorCode"));
		assertTrue(written("").contains("<PONUM>out-nomap</PONUM>"));
		assertFalse(written("").contains(" MX FILE PO"), "FILE has doLogging No");
	}

	@Test
	void outboundThroughTheDestinationsMapIsLogged() throws Exception
	{
		// A mapped destination is translated and logged with status 1, then sender, destination
		// and interface.
		Values ret = Router.routeDataOut(v("mxdata", v("IR", record("out-map", "DESTINATION", "MAPPED", "SENDER", "MX", "INTERFACE", "PO"))));
		assertEquals("OK", ret.getString("errorCode"));
		assertTrue(written("").contains("<PONUM>out-map</PONUM><TRANSLATED>yes</TRANSLATED>"));
		assertTrue(written("").contains(" 1 MX MAPPED PO"));
	}

	@Test
	void outboundRules() throws Exception
	{
		// An ER without an IR is accepted; NOWHERE has no map directory; an empty request fails
		// before any routing.
		Values erOnly = Router.routeDataOut(v("mxdata", v("ER", record("out-er", "DESTINATION", "FILE", "SENDER", "MX"))));
		assertEquals("OK", erOnly.getString("errorCode"));
		assertTrue(written("").contains("<PONUM>out-er</PONUM>"));
		Values noMap = Router.routeDataOut(v("mxdata", v("IR", record("x", "DESTINATION", "NOWHERE", "SENDER", "MX"))));
		assertEquals("Map directory is not defined. No mapping available", noMap.getString("errorCode"));
		// A destination whose send returns a new pipeline is logged with the status of that send.
		Values ext = record("out-ext", "DESTINATION", "EXT", "SENDER", "MX", "INTERFACE", "PO", "RECORDTYPE", "MAXIMO");
		assertEquals("OK", Router.routeDataOut(v("mxdata", v("IR", ext, "ER", ext))).getString("errorCode"));
		assertTrue(written("").contains(" 1 MX EXT PO <PO>"));
		assertTrue(written("ProcessExtIn").contains("<PONUM>out-ext</PONUM>"));
		assertEquals("Can't get MAXIMO data", Router.routeDataOut(v()).getString("errorCode"));
	}

	@Test
	void recordNamesFromTheMapsFlow() throws Exception
	{
		// The record name is the service folder, a colon, the upper-cased record kind and Record,
		// so er gives ERRecord; a folder path containing .. throws ServiceException.
		assertEquals("test.TestFlows:ERRecord", Router.getRecordName("test.TestFlows", "Translate", "er"));
		assertEquals("test.TestFlows:IRRecord", Router.getRecordName("test.TestFlows", "Translate", "IR"));
		assertThrows(ServiceException.class, () -> Router.getRecordName("test.TestFlows.Translate.x", "..", "ER"));
		// buildValidValues must keep IR and ER apart: PONUM 1 stays in IR and 2 in ER.
		Values request = v("serviceDir", "test.TestFlows", "serviceName", "Translate", "mxdata", v("IR", record("1"), "ER", record("2")));
		Values mxdata = Router.buildValidValues(request).getValues("mxdata");
		assertEquals("2", mxdata.getValues("ER").getValues("PO").getValues("DATAAREA").getValues("HEADER").getString("PONUM"));
		assertEquals("1", mxdata.getValues("IR").getValues("PO").getValues("DATAAREA").getValues("HEADER").getString("PONUM"));
	}

	@Test
	void xmlStringToValues() throws Exception
	{
		assertEquals("1", Router.getERDataFromXMLString("<A><B>1</B></A>").getValues("A").getString("B"));
	}

	@Test
	void logTransactionReturnsItsInput()
	{
		Values in = v("a", "b");
		assertSame(in, Router.logTransaction(in));
	}
}
