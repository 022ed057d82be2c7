/*
 * Runs the services as HTTP callers would, on an embedded server started on port 0, posting raw
 * XML to /invoke URLs. Three destinations added to MXOut.config point back at this same server, so
 * MXOut's HTTPPOST and B2B sends are checked end to end. Success answers 200 with errorCode and
 * confirmation elements, and failures answer 500 with an errorCode element.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Server;
import com.wm.util.Values;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The services as users run them: over HTTP, on a server of its own. */
class ServerTest extends TestSupport
{
	static String host;

	@BeforeAll
	static void startServer()
	{
		// The value Server.start returns is used as the port of every URL below.
		host = "localhost:" + Server.start(0);
		String url = "http://" + host + "/invoke/mxIntegration.Router/processDataIn?serviceName=x";
		// HTTP adds SENDER=FILE to the URL, while BADHTTP lacks it, so the remote processDataIn
		// refuses it; REMOTE calls TestFlows:receive as a B2B call with useWMMQ No.
		MXOut.config.put("HTTP", v("type", "HTTPPOST", "url", url + "&SENDER=FILE", "mapDir", "test.TestFlows"));
		MXOut.config.put("BADHTTP", v("type", "HTTPPOST", "url", url, "mapDir", "NOMAP"));
		MXOut.config.put("REMOTE", v("type", "B2B", "server", host, "userName", "u", "password", "p", "useWMMQ", "No", "extmethodname", "TestFlows:receive"));
	}

	@AfterAll
	static void stopServer()
	{
		Server.stop();
	}

	static HttpResponse<String> post(String path, String body) throws Exception
	{
		// text/xml makes the posted XML the request body.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + host + path)).header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void inboundRecordWithoutMap() throws Exception
	{
		// The confirmation must be rec, digits, then .xml, and the record must reach ProcessMXIn
		// unchanged.
		HttpResponse<String> answer = post("/invoke/mxIntegration.Router/processDataIn?SENDER=FILE&serviceName=POIn", "<PO><CONTROLAREA><SENDER>FILE</SENDER><INTERFACE>PO</INTERFACE></CONTROLAREA><DATAAREA><HEADER><PONUM>http-in</PONUM></HEADER></DATAAREA></PO>");
		assertEquals(200, answer.statusCode());
		assertTrue(answer.body().matches("<errorCode>OK</errorCode><confirmation>rec\\d+\\.xml</confirmation>"), answer.body());
		assertTrue(written("ProcessMXIn").contains("<PONUM>http-in</PONUM></HEADER></DATAAREA></PO>"));
	}

	@Test
	void inboundErrorGives500() throws Exception
	{
		// Without SENDER the answer is 500, and the body carries the exception message inside
		// errorCode.
		HttpResponse<String> answer = post("/invoke/mxIntegration.Router/processDataIn?serviceName=POIn", "<PO/>");
		assertEquals(500, answer.statusCode());
		assertTrue(answer.body().startsWith("<errorCode>Router.processDataIn() - Exception caught in Router.processDataIn(): java.lang.Exception: No SENDER specified."));
	}

	@Test
	void routingParamsOfAnUnknownDestinationGive500() throws Exception
	{
		// An unknown DESTINATION is refused with 500 and that destination-administration message.
		HttpResponse<String> answer = post("/invoke/mxIntegration.MXAdapter/parseRoutingParams", "<PO><CONTROLAREA><DESTINATION>NOWHERE</DESTINATION></CONTROLAREA></PO>");
		assertEquals(500, answer.statusCode());
		assertEquals("<errorCode>No Destination defined for NOWHERE in B2B Server Destination Administration</errorCode>", answer.body());
	}

	@Test
	void httpPostDestination() throws Exception
	{
		// exits is emptied first, so only entries made during this send are compared with [true,
		// false].
		TestFlows.exits.clear();
		Values er = record("http-out", "INTERFACE", "PO");
		Values ret = MXOut.ProcessDataOut(v("mxdata", v("DESTINATION", "HTTP", "SENDER", "MX", "ER", er)));
		assertEquals("OK", ret.getString("errorCode"));
		// The confirmation from the remote answer is stored into the ER record itself.
		assertTrue(er.getString("confirmation").startsWith("rec"));
		assertTrue(written("ProcessMXIn").contains("<PONUM>http-out</PONUM>"));
		assertEquals("[true, false]", TestFlows.exits.toString());
	}

	@Test
	void httpPostOfAnotherStatusGivesItsMessage()
	{
		// When the answer is not a success, the remote errorCode text becomes the result's
		// errorCode.
		Values ret = MXOut.doHttpPost("BADHTTP", record("x"));
		assertTrue(ret.getString("errorCode").startsWith("Router.processDataIn() - Exception caught in Router.processDataIn(): java.lang.Exception: No SENDER specified."));
	}

	@Test
	void remoteB2BDestination()
	{
		// The B2B call delivers the whole mxdata to TestFlows.received on this server.
		Values ret = MXOut.ProcessDataOut(v("mxdata", v("DESTINATION", "REMOTE", "SENDER", "MX", "ER", record("b2b-remote"))));
		assertEquals("OK", ret.getString("errorCode"));
		assertEquals("b2b-remote", TestFlows.received.getValues("mxdata").getValues("ER").getValues("PO").getValues("DATAAREA").getValues("HEADER").getString("PONUM"));
	}
}
