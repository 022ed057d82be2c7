/*
 * Drives MXOut.ProcessDataOut through each kind of destination named in MXOut.config: files, the
 * MAXIMO flows, an external system, local B2B services, database tables and MQ queues, plus
 * startup, writeTofile and Cleanup. Database cases count rows in an H2 table created once before
 * all tests. Some tests call MXIntegration.startup, which replaces mqManager with a new one
 * holding a fresh set of connections; those of the last one are closed after all tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MXOutTest extends TestSupport
{
	/**
	 * Every send has sender MX and passes the same records object as both IR and ER, so whichever
	 * of the two a destination reads finds the record.
	 */
	static Values send(String destination, String recordType, Values records)
	{
		return MXOut.ProcessDataOut(v("mxdata", v("DESTINATION", destination, "SENDER", "MX", "RECORDTYPE", recordType, "IR", records, "ER", records)));
	}

	static int rows(String ponum) throws Exception
	{
		// Counts through a fresh connection, not through the one Util keeps per destination key.
		Connection con = DriverManager.getConnection(H2);
		ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM IFACE_PO WHERE PONUM = '" + ponum + "'");
		rs.next();
		int n = rs.getInt(1);
		con.close();
		return n;
	}

	@BeforeAll
	static void createInterfaceTable() throws Exception
	{
		Connection con = DriverManager.getConnection(H2);
		// A single PONUM column matches the PONUM header field that the records inserted here
		// carry.
		con.createStatement().execute("CREATE TABLE IF NOT EXISTS IFACE_PO (PONUM VARCHAR(20))");
		con.close();
	}

	@AfterAll
	static void closeMQConnections() throws Exception
	{
		// getMQConnections is null until startup has run, so this relies on at least one test
		// calling startup.
		for (Object con : MXIntegration.mqManager.getMQConnections().values())
			((QueueConnection) con).close();
	}

	@Test
	void fileDestinationWritesTheER() throws Exception
	{
		// The expected text shows the ER written in element form, with INTERFACE in its
		// CONTROLAREA and PONUM in its HEADER.
		assertEquals("OK", send("FILE", "MAXIMO", record("to-file", "INTERFACE", "PO")).getString("errorCode"));
		assertTrue(written("").contains("<PO><CONTROLAREA><INTERFACE>PO</INTERFACE></CONTROLAREA><DATAAREA><HEADER><PONUM>to-file</PONUM>"));
	}

	@Test
	void maximoDestinationByRecordType() throws Exception
	{
		// For a MAXIMO destination the record type picks the flow: MAXIMO goes to ProcessMXIn, OAG
		// to ProcessOAGIn, and FLAT also ends in ProcessMXIn and brings back a confirmation.
		assertEquals("OK", send("MAXIMO", "MAXIMO", record("mx-maximo")).getString("errorCode"));
		assertTrue(written("ProcessMXIn").contains("<PONUM>mx-maximo</PONUM>"));
		assertEquals("OK", send("MAXIMO", "OAG", record("mx-oag")).getString("errorCode"));
		assertTrue(written("ProcessOAGIn").contains("<PONUM>mx-oag</PONUM>"));
		Values other = send("MAXIMO", "FLAT", record("mx-flat", "DESTINATION", "MAXIMO"));
		assertEquals("OK", other.getString("errorCode"));
		assertNotNull(other.getString("confirmation"));
		assertTrue(written("ProcessMXIn").contains("<PONUM>mx-flat</PONUM>"));
	}

	@Test
	void extsysDestination() throws Exception
	{
		// An external-system destination ends in the ProcessExtIn flow, the flow that
		// ExtInServices.processExtIn invokes.
		assertEquals("OK", send("EXT", "OAG", record("to-ext")).getString("errorCode"));
		assertTrue(written("ProcessExtIn").contains("<PONUM>to-ext</PONUM>"));
	}

	@Test
	void localB2BDestinations() throws Exception
	{
		// LOCAL hands the whole mxdata to TestFlows.received, LOCALMQ hands over the record as
		// msgBody text, and NOMETHOD has no external method name to call.
		assertEquals("OK", send("LOCAL", "MAXIMO", record("b2b-local")).getString("errorCode"));
		assertEquals("b2b-local", TestFlows.received.getValues("mxdata").getValues("ER").getValues("PO").getValues("DATAAREA").getValues("HEADER").getString("PONUM"));
		assertEquals("OK", send("LOCALMQ", "MAXIMO", record("b2b-mq")).getString("errorCode"));
		assertTrue(TestFlows.received.getString("msgBody").contains("<PONUM>b2b-mq</PONUM>"));
		assertTrue(send("NOMETHOD", "MAXIMO", record("b2b-none")).getString("errorCode").contains("No method name found in External Method"));
	}

	@Test
	void databaseRowCommittedOnOk() throws Exception
	{
		// OK means the row was committed: the fresh connection in rows sees exactly 1.
		assertEquals("OK", send("DB", "OAG", record("db-ok", "INTERFACE_TABLE", "IFACE_PO")).getString("errorCode"));
		assertEquals(1, rows("db-ok"));
	}

	@Test
	void databaseFailures() throws Exception
	{
		// A record without INTERFACE_TABLE stops in FillInterfaceTable, whose reason becomes
		// errorCode.
		assertTrue(send("DB", "OAG", record("db-none")).getString("errorCode").startsWith("Util.FillInterfaceTable() - No INTERFACE_TABLE"));
		// NODB has no Databases entry, and the error names the connection key MX.to.NODB, made of
		// sender, to and destination.
		MXOut.config.put("NODB", v("type", "DATABASE"));
		assertTrue(send("NODB", "OAG", record("x")).getString("errorCode").startsWith("Can't get database connection for MX.to.NODB"));
		// startup opens the MQ connection DBMQ needs; FLAT is then refused for MQ, and committing
		// the kept connection afterwards still shows 0 rows, so the failed send left no inserted
		// row behind.
		MXIntegration.startup(new Values());
		assertTrue(send("DBMQ", "FLAT", record("db-mq", "INTERFACE_TABLE", "IFACE_PO")).getString("errorCode").contains("Recordtype FLAT not supported for MQ Series"));
		Util.getDBConnection("MX.to.DBMQ", null).commit();
		assertEquals(0, rows("db-mq"));
	}

	@Test
	void unknownTypeOrConnection()
	{
		// ODD has a type (FTP) that is not handled, and NOSUCH has no entry at all, which gives
		// the null-server message.
		assertEquals("MXOut.ProcessDataOut() - Destination type FTP not supported", send("ODD", "OAG", record("x")).getString("errorCode"));
		assertEquals("Destination server is null for connectionName NOSUCH", send("NOSUCH", "OAG", record("x")).getString("errorCode"));
	}

	@Test
	void mqMessageCommittedOnOkAndReleasedOnFailure() throws Exception
	{
		MXIntegration.startup(new Values());
		// After a failed send to ODD no session may remain open on its connection, since
		// MQManager.MQPut returns its session uncommitted and open.
		ActiveMQConnection odd = (ActiveMQConnection) MXIntegration.mqManager.getMQConnections().get("ODD");
		assertNotEquals("OK", send("ODD", "MAXIMO", record("not-sent")).getString("errorCode"));
		assertEquals(0, odd.getConnectionStats().getSessions().length);
		assertEquals("OK", send("NONE", "MAXIMO", record("to-mq")).getString("errorCode"));
		// Reads from queue mx.out on the in-VM, non-persistent broker, waiting up to 5000 ms; the
		// text is in XMLCoder's value form, not the element form used for files.
		QueueConnection con = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createQueueConnection();
		con.start();
		QueueSession session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		TextMessage message = (TextMessage) session.createReceiver(session.createQueue("mx.out")).receive(5000);
		con.close();
		assertTrue(message.getText().contains("<value name=\"PONUM\">to-mq</value>"), message.getText());
	}

	@Test
	void startupOpensTheEnabledMQConnections()
	{
		// NONE is an enabled MQ entry and gets a connection; FILE does not, as
		// MQConnectionManager.isEnabled needs an entry whose enabled is Yes.
		assertEquals("OK", MXIntegration.startup(new Values()).getString("errorCode"));
		assertNotNull(MXIntegration.mqManager.getMQConnections().get("NONE"));
		assertNull(MXIntegration.mqManager.getMQConnections().get("FILE"));
	}

	@Test
	void writeTofileInUTF8() throws Exception
	{
		// The é round-trips only if the file is written in UTF-8; the name is the interface, an
		// underscore, then .xml, as Util.getFileName builds it, and files[0] assumes a single UTF_
		// file.
		MXOut.writeTofile("<A>é</A>", "UTF");
		File[] files = dir.listFiles((d, name) -> name.startsWith("UTF_") && name.endsWith(".xml"));
		assertEquals("<A>é</A>", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
	}

	@Test
	void cleanupClosesKeptConnections() throws Exception
	{
		// The same key returns the same cached connection until Cleanup closes it.
		Connection kept = Util.getDBConnection("MX.to.DB", null);
		assertSame(kept, Util.getDBConnection("MX.to.DB", null));
		MXOut.Cleanup(new Values());
		assertTrue(kept.isClosed());
	}
}
