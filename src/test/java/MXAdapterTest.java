/*
 * Checks, through assertions, how MXAdapter.parseRoutingParams reads routing fields from a PO
 * document's CONTROLAREA and HEADER, and how MXAdapter.getServiceNameOut builds an outbound
 * service name from the IR record. parse wraps two XML fragments in one xmldata string, so each
 * case only varies the control area and header contents.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.wm.util.Values;

import org.junit.jupiter.api.Test;

class MXAdapterTest extends TestSupport
{
	static Values parse(String controlArea, String header)
	{
		// An empty header argument gives an empty HEADER element; the XML declaration sits in
		// front of the PO root.
		return MXAdapter.parseRoutingParams(v("xmldata", "<?xml version=\"1.0\"?><PO><CONTROLAREA>" + controlArea + "</CONTROLAREA><DATAAREA><HEADER>" + header + "</HEADER></DATAAREA></PO>"));
	}

	@Test
	void routingParamsOfAMaximoTransaction()
	{
		// The expected serviceName is INTERFACE plus In (MXPO gives MXPOIn), and RECORDTYPE comes
		// back as MAXIMO although the input carries none.
		Values ret = parse("<SENDER>MX</SENDER><DESTINATION>FILE</DESTINATION><INTERFACE>MXPO</INTERFACE>", "<ORGID>EAGLE</ORGID><SITEID>BEDFORD</SITEID>");
		assertEquals("OK", ret.getString("errorCode"));
		assertEquals("PROCESS_TRANSACTION", ret.getString("returnCode"));
		assertEquals("MX FILE MXPO MXPOIn EAGLE BEDFORD MAXIMO", ret.getString("SENDER") + " " + ret.getString("DESTINATION") + " " + ret.getString("INTERFACE")
			+ " " + ret.getString("serviceName") + " " + ret.getString("ORGID") + " " + ret.getString("SITEID") + " " + ret.getString("RECORDTYPE"));
	}

	@Test
	void routingParamRules()
	{
		// Skipping needs both parts: DESTINATION MAXIMO with an INTERFACE_TABLE is skipped, while
		// the same kind of table with DESTINATION FILE is still processed.
		Values skip = parse("<DESTINATION>MAXIMO</DESTINATION><INTERFACE_TABLE>MOUT_RSV_INTERFACE</INTERFACE_TABLE>", "");
		assertEquals("SKIP_TRANSACTION", skip.getString("returnCode"));
		assertEquals("OK", skip.getValues("retNode").getString("errorCode"));
		Values notMaximo = parse("<SENDER>MX</SENDER><DESTINATION>FILE</DESTINATION><INTERFACE>MXGL</INTERFACE><INTERFACE_TABLE>MOUT_GL_INTERFACE</INTERFACE_TABLE>", "<ORGID>EAGLE</ORGID>");
		assertEquals("PROCESS_TRANSACTION", notMaximo.getString("returnCode"));
		// The expected suffix ends in a space, so the match depends on the exact message text.
		Values noInterface = parse("<SENDER>MX</SENDER><DESTINATION>FILE</DESTINATION>", "");
		assertEquals("ERROR", noInterface.getString("returnCode"));
		assertTrue(noInterface.getValues("retNode").getString("errorCode").endsWith("no INTERFACE name found "));
	}

	@Test
	void serviceNameOut()
	{
		// MXGL with table MOUT_GL_INTERFACE expects MXGLOut_GL, the INTERFACE plus Out plus the GL
		// between MOUT_ and _INTERFACE; without a table the name is only MXPOOut.
		Values ir = record("1", "INTERFACE", "MXGL", "INTERFACE_TABLE", "MOUT_GL_INTERFACE");
		assertEquals("MXGLOut_GL", MXAdapter.getServiceNameOut(v("mxdata", v("IR", ir))).getString("serviceName"));
		assertEquals("MXPOOut", MXAdapter.getServiceNameOut(v("mxdata", v("IR", record("1", "INTERFACE", "MXPO")))).getString("serviceName"));
		assertTrue(MXAdapter.getServiceNameOut(v("mxdata", v())).getString("errorCode").startsWith("getServiceName() no IR record"));
	}
}
