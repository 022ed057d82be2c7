/*
 * Routes outbound MAXIMO event records to the destination configured for their connection name.
 * ProcessDataOut reads the mxdata document and takes the destination and sender from it, or from
 * the record's control area when they are absent. It then looks up that connection in the shared
 * config and acts on its type: writing to a database interface table, putting a message on MQ,
 * handing the data to a remote or in-process integration server service, posting it over HTTP, or
 * passing it to inbound processing. The DB connection and MQ session stay open until the end,
 * where both are committed when errorCode is "OK" and rolled back otherwise.
 */
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.util.Debug;
import com.wm.util.Values;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import mxIntegration.ExtInServices;

import psdi.iface.mic.MicValuesClone;

/**
 * The MXOut class processes MAXIMO XML event records when they have to be forwaded to other applications.
 */

public final class MXOut
{
	/**
	 * Shared instance created at class initialization; _newInstance and _cast below only construct
	 * and cast, and hold no state.
	 */
	static final MXOut _instance = new MXOut();

	static MXOut _newInstance()
	{
		return new MXOut();
	}

	static MXOut _cast(Object o)
	{
		return (MXOut) o;
	}

	/**
	 * Calls Util.cleanup and hands the input back unchanged, so it can sit in a service chain
	 * without altering the pipeline.
	 */
	public static final Values Cleanup(Values input)
	{
		Util.cleanup();
		return input;
	}

	/**
 * This function gets Maximo XML event record and decides what to do with them.<br>
 * <b>mxdata</b> - The Maximo data containing event records
 * @return	Values
 */
	public static final Values ProcessDataOut(Values input)
	{
		// ret is the input object itself, so every errorCode, DESTINATION and SENDER entry set
		// below is written into the caller's document and returned with it.
		Values ret = input;
		// Read only by the B2B reconnect test below and never incremented, so a ServiceException
		// from processB2B leads to one reconnect and one repeated send per call.
		int retries = 0;
		// Both are opened partway through and held until the final check, so the interface-table
		// write and the MQ put are committed or rolled back together.
		Connection con = null;
		Session session = null;

		Debug.log(5, "MXOut().ProcessDataOut started \n" + input);

		// Check for ER records
		Values mxData = input.getValues("mxdata");
		if (mxData == null)
		{
			ret.put("errorCode", "Can't get MAXIMO data");
			Debug.log(5, "Can't get MAXIMO data");
			return ret;
		}

		String destinationInMXData = mxData.getString("DESTINATION");
		String senderIDInMXData = mxData.getString("SENDER");
		// ER is preferred and IR is used only when no ER entry exists; the chosen document is
		// where the control area is sought and what HTTPPOST sends.
		Values senderER = mxData.getValues("ER");
		if (senderER == null)
		{
			senderER = mxData.getValues("IR");
			if (senderER == null)
			{
				ret.put("errorCode", "Can't get ER data");
				Debug.log(5, "Can't get ER data");
				System.out.println("Can't get ER data");
				return ret;
			}
		}
		Values controlArea = null;
		String controlAreaSender = null;

		// Get the control area for this service. We will need the Connection name

		if (destinationInMXData == null || destinationInMXData.equals(""))
		{
			Debug.log(5, "No destination is set. Trying to get it from ER or IR");
			// The control area is taken from the child under the first key the enumeration
			// returns; for example, an ER holding one child keyed by its object name yields that
			// child's CONTROLAREA.
			Enumeration ers = senderER.keys();
			String erSent = (String) ers.nextElement();
			if (senderER.getValues(erSent) != null)
			{
				controlArea = senderER.getValues(erSent).getValues("CONTROLAREA");
			}
			if (controlArea == null)
			{
				// Fallback: the first element of a DATAKEY array directly under ER or IR serves as
				// the control area.
				if (senderER.getValuesArray("DATAKEY") != null)
				{
					controlArea = senderER.getValuesArray("DATAKEY")[0];
				}
				if (controlArea == null)
				{
					ret.put("errorCode", "MXOut() - Control area is null" + mxData);
					Debug.log(5, "MXOut() - Control area is null " + mxData);
					return ret;
				}
			}
			// A destination derived here also leaves controlArea set, which the sender lookup
			// below depends on.
			destinationInMXData = controlArea.getString("DESTINATION");
			if (destinationInMXData == null || destinationInMXData.trim().equals(""))
			{
				ret.put("errorCode", "Connection name is empty " + mxData);
				Debug.log(5, "Connection name is empty " + mxData);
				return ret;
			}

			// The derived destination is written back so the caller can see which connection was
			// used.
			ret.put("DESTINATION", destinationInMXData);

		}

		// The trimmed name is the key into config, b2bConnections and the MQ connection map; for
		// example " ERP1 " becomes "ERP1".
		String connectionName = destinationInMXData.trim();
		Debug.log(5, "connectionName = " + connectionName);
		Values connection = config.getValues(connectionName);
		if (connection == null)
		{
			ret.put("errorCode", "Destination server is null for connectionName " + connectionName);
			Debug.log(5, "Destination server is null for connectionName " + connectionName);
			return ret;
		}

		String destType = connection.getString("type");
		if (destType == null)
		{
			ret.put("errorCode", "Destination type is null for " + connection);
			Debug.log(5, "Destination type is null for " + connection);
			return ret;
		}

		destType = destType.trim();
		Debug.log(5, "destType=" + destType);

		// Get sender from control area
		if (senderIDInMXData == null)
		{
			// Reached only when mxdata has no SENDER. controlArea is set only if the destination
			// was also derived above, so a record with an explicit DESTINATION but no SENDER ends
			// here with an error.
			Debug.log(5, "MXOut.ProcessdataOut() - senderID is null. Getting sender from control area");
			if (controlArea == null)
			{
				ret.put("errorCode", "Sender system is not defined - no control area");
				Debug.log(5, "Sender system is not defined  - no control area");
				return ret;
			}
			else
			{
				controlAreaSender = controlArea.getString("SENDER");
				if (controlAreaSender == null || controlAreaSender.trim().equals(""))
				{
					{
						ret.put("errorCode", "Sender system is not defined.");
						Debug.log(5, "Sender system is not defined.");
						return ret;
					}
				}
				senderIDInMXData = controlAreaSender.trim();
				ret.put("SENDER", senderIDInMXData);
				Debug.log(5, "senderID=" + senderIDInMXData);
			}

		}

		// Test is there a connection for connectionName
		Context b2bContext = (Context) b2bConnections.get(connectionName);
		// A cached Context skips the parameter checks and the connect, so only the first call for
		// a connection name checks server, userName and password.
		if (b2bContext == null)
		{
			String host = connection.getString("server");
			String userName = connection.getString("userName");
			String password = connection.getString("password");

			// Check parameters
			if (destType.equalsIgnoreCase("MAXIMO"))
			{
				Debug.log(5, "MXOut.ProcessdataOut() - connection is null. Creating a new one");
				if (host == null || userName == null || password == null)
				{
					ret.put("errorCode", "Wrong parameters for key " + connectionName);
					Debug.log(5, "Wrong parameters for key " + connectionName);
					return ret;
				}

			}

			if (destType.equalsIgnoreCase("B2B"))
			{
				Debug.log(5, "MXOut.ProcessdataOut() - connection is null. Creating a new one");
				if (userName == null || password == null)
				{
					ret.put("errorCode", "Wrong parameters for key " + connectionName);
					Debug.log(5, "Wrong parameters for key " + connectionName);
					return ret;
				}
			}

			// A B2B entry with an empty server means this server, so no Context is made and
			// processLocalB2B is used further down.
			if (destType.equalsIgnoreCase("B2B") && host != null && !host.equals(""))
			{

				Debug.log(5, "MXOut.ProcessdataOut() - Connection to B2B not established yet");

				Context c = new Context();

				try
				{
					c.connect(host, userName, password);
					// Cached only after connect succeeds, so a failed attempt is tried again on
					// the next call.
					b2bConnections.put(connectionName, c);
					b2bContext = c;
					Debug.log(5, "Connection to B2B " + host + " is fine");
				} catch (ServiceException ee)
				{
					c = null;
					Debug.log(5, "Connection to B2B " + host + " can not be established");
					ret.put("errorCode", "Service exception" + ee);
					Debug.log(5, "Service exception" + ee);
					return ret;
				} catch (Throwable t)
				{
					c = null;
					Debug.log(5, "Connection to B2B " + host + " can not be established");
					ret.put("errorCode", "Throwable exception" + t);
					Debug.log(5, "Throwable exception" + t);
					return ret;
				}
			} else if (destType.equalsIgnoreCase("MAXIMO"))
			{
				// This sets a "ret" entry, not errorCode; the final errorCode for MAXIMO comes
				// from the dispatch below.
				ret.put("ret", "OK");
			}
		}

		// DATABASE writes the records to the interface table before the MQ put. The connection is
		// left uncommitted, so a later failure can roll it back.
		if (destType.equalsIgnoreCase("DATABASE"))
		{
			// Get connection
			String connectKey = senderIDInMXData + ".to." + connectionName; //this is the connection key ---> to be used to get db parameters

			// get the database connection before sending data.
			Debug.log(5, "DB connect key is:" + connectKey);
			// The DB parameters are found by sender and connection name; for example sender "MX"
			// and connection "ERP1" give the key "MX.to.ERP1".
			try
			{

				con = Util.getDBConnection(connectKey, null);
			} catch (Throwable te)
			{
				ret.put("errorCode", "Can't get database connection for " + connectKey + "Error is: " + te);
				te.printStackTrace(System.out);
				Debug.log(5, "Can't get database connection for " + connectKey);
				return ret;
			}

			// Schema owner comes from the same connection entry and qualifies the interface table
			// that is written.
			String dbSchemaOwner = config.getValues(connectionName).getString("dbSchemaOwner");

			// Save data to interface table
			if (!Util.FillInterfaceTable(con, dbSchemaOwner, mxData, true))
			{
				// FillInterfaceTable reports its failure through mxData's errorCode, which is
				// copied into ret.
				ret.put("errorCode", mxData.getString("errorCode"));
				Debug.log(5, mxData.getString("errorCode"));
				return ret;
			}

		}

		// Every type except MAXIMO gets an MQ put. processMQOut returns null when MQ is not set up
		// or not enabled for this connection, and then there is no MQ work to commit. Any failure
		// here rolls back the DB write.
		if (!destType.equalsIgnoreCase("MAXIMO"))
		{
			try
			{
				session = processMQOut(mxData, connectionName);
			} catch (javax.jms.JMSException jmsEx)
			{
				rollbackDB(con);
				ret.put("errorCode", jmsEx);
				// The linked exception carries the provider's underlying error, which is appended
				// to the message.
				Exception le = jmsEx.getLinkedException();
				if (le != null)
				{
					ret.put("errorCode", ret.getString("errorCode") + " Linked exception is " + le);
				}
				return ret;
			} catch (Throwable te)
			{
				te.printStackTrace();
				rollbackDB(con);
				ret.put("errorCode", te);
				return ret;
			}
		}

		// If destination type is B2B, move data to B2B
		if (destType.equalsIgnoreCase("B2B"))
		{
			// An empty or missing server selects in-process invocation; otherwise the cached or
			// newly connected Context is used.
			String host = connection.getString("server");
			if (host == null || host.equals(""))
			{
				try
				{
					ret = processLocalB2B(ret, connection);
				} catch (Exception e)
				{
					ret.put("errorCode", "Exception " + e);
					Debug.log(5, "ProcessDataIn() - B2B invoke on a service failed " + e);
					rollbackMQ(session);
					return ret;
				}

			} else

			{
				try
				{
					ret = processB2B(ret, b2bContext, connection);
				} catch (com.wm.app.b2b.client.ServiceException se)
				{
					// The cached Context may be stale. A fresh one replaces it in b2bConnections
					// and the send is repeated once; if that also fails, the MQ put is rolled
					// back.
					if (retries == 0) // Try one more time
					{
						try
						{
							Debug.log(5, "Existing Connection faild. Trying to get a new one...");
							host = connection.getString("server");
							String userName = connection.getString("userName");
							String password = connection.getString("password");
							Context c = new Context();
							c.connect(host, userName, password);
							b2bConnections.put(connectionName, c);
							b2bContext = c;
							Debug.log(5, "Connection to B2B " + host + " reistablished");
							ret = processB2B(ret, b2bContext, connection);

						} catch (com.wm.app.b2b.client.ServiceException ee)
						{
							ret.put("errorCode", "Service exception" + ee);
							Debug.log(5, "Service exception " + ee);
							rollbackMQ(session);
							return ret;
						} catch (Throwable t)
						{
							ret.put("errorCode", "Exception " + t);
							Debug.log(5, "Exception " + t);
							rollbackMQ(session);
							return ret;
						}
					}
				} catch (Throwable t)
				{
					ret.put("errorCode", "Exception " + t);
					Debug.log(5, "Sending data to B2b Failed " + t);
					rollbackMQ(session);
					return ret;
				}
			}

		}
		// If destination type is HTTP, send it to the server through HTTP
		else if (destType.equalsIgnoreCase("HTTPPOST"))
		{
			// Posts senderER (the ER or IR document), not mxdata. doHttpPost records its status in
			// that document, and its errorCode is copied to ret.
			Values tmpValues = doHttpPost(connectionName, senderER);
			ret.put("errorCode", tmpValues.getString("errorCode"));
			if (tmpValues == null || (!"OK".equals(tmpValues.getString("errorCode"))))
			{
				rollbackMQ(session);
				return ret;
			}

		}

		else if (destType.equalsIgnoreCase("MAXIMO") || destType.equalsIgnoreCase("EXTSYS"))
			try
			{
				String recType = mxData.getString("RECORDTYPE");
				Debug.log(5, "MXOut.ProcessdataOut() - recType is " + recType);

				Values flowInValues = new Values();
				String xml = null;

				// MAXIMO records are cloned with MicValuesClone before conversion, and other types
				// are serialized as they are. The xml goes only to the JMIGFlows services; the
				// EXTSYS calls receive mxData itself.
				if (recType != null && recType.equalsIgnoreCase("MAXIMO"))
				{
					MicValuesClone cloner = new MicValuesClone();
					Debug.log(5, "MXOut.ProcessdataOut() - cloning data...");
					xml = Util.valuesToXMLString(cloner.clone(mxData.getValues("ER"), true));
				} else
				{
					xml = Util.valuesToXMLString(mxData.getValues("ER"));
				}
				Debug.log(5, "MXOut.ProcessdataOut() - after clone data is " + xml);
				flowInValues.put("DESTINATION", mxData.getString("DESTINATION"));
				flowInValues.put("xmldata", xml);

				Values flowOutValues = null;
				if (recType != null && recType.equalsIgnoreCase("MAXIMO"))
				{
					if (destType.equalsIgnoreCase("EXTSYS")) // direct call to external system
					{
						Debug.log(5, "MXOut.ProcessdataOut() - destType=EXTSYS, calling ExtInServices.processExtIn");
						// ret is replaced by processExtIn's result, so the errorCode checks at the
						// end read that document.
						ret = ExtInServices.processExtIn(mxData);
						flowOutValues = ret;

					} else
					{
						Debug.log(5, "MXOut.ProcessdataOut() - Calling ProcessMXIn flow service with " + flowInValues);
						flowOutValues = Service.doInvoke("mxIntegration.JMIGFlows", "ProcessMXIn", flowInValues);
					}

				} else if (recType != null && recType.equalsIgnoreCase("OAG"))
				{
					if (destType.equalsIgnoreCase("EXTSYS")) // direct call to external system
					{
						Debug.log(5, "MXOut.ProcessdataOut() - destType=EXTSYS, calling ExtInServices.processExtIn");
						ret = ExtInServices.processExtIn(mxData);
						flowOutValues = ret;
					} else
					{
						Debug.log(5, "MXOut.ProcessdataOut() - Calling ProcessOAGIn flow service with " + flowInValues);
						flowOutValues = Service.doInvoke("mxIntegration.JMIGFlows", "ProcessOAGIn", flowInValues);
					}
				} else if (destType.equalsIgnoreCase("MAXIMO"))
				{
					// Record types other than MAXIMO and OAG go to inbound processing on ret; the
					// return value is not used, and flowOutValues is ret itself.
					MXIn.ProcessDataIn(ret);
					flowOutValues = ret;
				} else if (destType.equalsIgnoreCase("EXTSYS"))
				{
					Debug.log(5, "MXOut.ProcessdataOut() - destType=EXTSYS, calling ExtInServices.processExtIn");
					ret = ExtInServices.processExtIn(mxData);
					flowOutValues = ret;
				} else
				{
					String tmpErrorMsg = "MXOut.ProcessDataOut() - Destination " + mxData.getString("DESTINATION") + " not supported for destination type " + destType + " and record type " + recType;
					ret.put("errorCode", tmpErrorMsg);
					Debug.log(5, tmpErrorMsg);
					return ret;
				}

				// Flow services return an XML string in "result", and its errorCode becomes the
				// final errorCode. Without a result, whatever errorCode ret already holds stands.
				String xmlValResult = flowOutValues.getString("result");
				if (xmlValResult != null && xmlValResult.length() > 0)
				{
					Values converted = Util.XMLStringToValues(xmlValResult);
					Debug.log(4, "MXOut.ProcessDataOut() - result string: " + xmlValResult);
					ret.put("errorCode", converted.getString("errorCode"));
				} else
				{
					Debug.log(4, "MXOut.ProcessDataOut() - No result found");
				}

			} catch (Throwable ex)
			{
				ex.printStackTrace();
				ret.put("errorCode", ex.toString());
				Debug.log(5, "MXOut.ProcessDataOut() - error processing data In: " + ex.toString());
				rollbackMQ(session);
				return ret;
			}

		else if (destType.equalsIgnoreCase("NONE"))
		{
			// NONE sends nothing beyond the MQ put above and reports success.
			ret.put("errorCode", "OK");
		}

		else if (destType.equalsIgnoreCase("TOFILE"))
		{
			// TOFILE hands the whole input to MXIn.ProcessDataIn and takes its returned document
			// as ret.
			ret = MXIn.ProcessDataIn(ret);
		} else if (destType.equalsIgnoreCase("DATABASE")) // Data is saved to interface table. No need for this part here
		{
			ret.put("errorCode", "OK");
		} else
		{
			String tmpErrorMsg = "MXOut.ProcessDataOut() - Destination type " + destType + " not supported";
			Debug.log(5, tmpErrorMsg);
			ret.put("errorCode", tmpErrorMsg);
		}

		Debug.log(5, "MXOut.ProcessDataOut() - Verifying errorCode in returned object \n" + ret);

		// A missing errorCode counts as failure, so each branch must leave exactly "OK" for
		// anything to be committed.
		boolean bError = false;
		if (ret.getString("errorCode") == null)
		{
			ret.put("errorCode", "MXOut.ProcessDataOut() -There is no error code returned.");
			Debug.log(5, "MXOut.ProcessDataOut() -There is no error code returned..");
			bError = true;
		}

		if (!bError && !ret.getString("errorCode").equals("OK"))
			bError = true;

		if (!bError)
		{
			try
			{
				// The DB is committed before MQ. If the DB commit fails, the MQ put is rolled
				// back; if the MQ commit fails afterwards, the DB rows are already committed.
				if (con != null)
				{
					con.commit();
				}

			} catch (SQLException ee)
			{
				ee.printStackTrace();
				ret.put("errorCode", "Can't commit data to interface table.");
				Debug.log(5, "Can't commit data to interface table.");
				rollbackMQ(session);
				return ret;
			}

			try
			{
				if (session != null)
				{
					// Commit makes the put visible on the queue; session is cleared after closing
					// so the error path below does not close it again.
					session.commit();
					session.close();
					session = null;
				}
			} catch (javax.jms.JMSException jmsEx)
			{
				jmsEx.printStackTrace();
				ret.put("errorCode", "Can't commit data to MQ: " + jmsEx.getMessage());
				Debug.log(5, "Can't commit data to MQ.");
				rollbackMQ(session);
				return ret;
			}

		} else
		{
			Debug.log(5, "Rollback db connection...");
			// On any error both are rolled back; each helper does nothing when given null.
			rollbackDB(con);
			rollbackMQ(session);
		}

		return ret;

	}

	/**
	 * Writes xmldata as UTF-8 to the file named by Util.getFileName(inter) under Util.filePath.
	 * Write errors propagate to the caller, and only a failure while closing is caught and logged.
	 */
	public static final void writeTofile(String xmldata, String inter) throws IOException, Exception
	{
		FileOutputStream out = null;
		try
		{
			Debug.log(5, "writeTofile() started. xmldata =  " + xmldata + " \ninter = " + inter);

			String separator = File.separator;
			String filename = Util.filePath + separator + Util.getFileName(inter);
			Debug.log(5, "writeTofile() - filename is " + filename);

			// FileOutputStream opened without append, so an existing file of that name is
			// replaced.
			out = new FileOutputStream(filename);
			out.write(xmldata.getBytes("UTF-8"));
			out.flush();
		} finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException ee)
				{
					Debug.log(5, "Can't rollback data from database.");
				}
			}
		}
	}

	/**
	 * Returns null, meaning no MQ work, when there is no MQ manager, or when it holds no
	 * connections and this name is not enabled. An enabled name without a live connection triggers
	 * one reconnect of the MQ connections; if there is still none, the JMSException makes
	 * ProcessDataOut roll back the DB write.
	 */
	private static QueueSession processMQOut(Values mxData, String connName) throws javax.jms.JMSException, IOException, Exception
	{
		Debug.log(5, "Entering processMQOut(), connName = "+connName);
		QueueConnection mqConn = null; 
		if (MXIntegration.mqManager == null || (MXIntegration.mqManager.getMQConnections() == null && !MQConnectionManager.isEnabled(connName)))
		{
			return null;
		}
		if (MXIntegration.mqManager.getMQConnections() != null)
			mqConn = (QueueConnection) MXIntegration.mqManager.getMQConnections().get(connName);
		if (mqConn == null)
		{
			if (!MQConnectionManager.isEnabled(connName))
			{
				return null;
			}
			Debug.log(5, "Trying to reconnect to MQ...");
			MQManager.reconnectMQ();
			mqConn = (QueueConnection) MXIntegration.mqManager.getMQConnections().get(connName);
			if (mqConn == null)
			{
				Debug.log(5, "Can't obtain MQ connection after reconnecting.");
				throw new javax.jms.JMSException("Can't obtain MQ connection after reconnecting.");
			}
		}

		// The body is built from mxData by record type; an unsupported or missing type is thrown
		// as JMSException before anything is put.
		String msgText = createMessage(mxData, connName);
		Debug.log(5, "Outbound message: ", msgText);
		// The returned session carries the put. ProcessDataOut commits it only when the final
		// errorCode is "OK", and rolls it back otherwise; either way it is closed.
		return MQManager.MQPut(connName, mqConn, msgText, true);
	}



	/**
	 * Serializes the ER document for MQ according to RECORDTYPE. OAG becomes plain XML. MAXIMO
	 * becomes plain XML unless the connection's MQ config sets MQRecordType to MAXIMO_VALUES,
	 * which selects the Values XML form. A missing or other type throws JMSException, which
	 * ProcessDataOut handles as an MQ failure.
	 */
	private static String createMessage(Values mxData, String connName) throws IOException, javax.jms.JMSException, Exception
	{
		String xml = null;
		String recordType = mxData.getString("RECORDTYPE");
		if (recordType == null)
		{
			String tmpErrorMsg = "createMessage() - no RECORDTYPE found";
			Debug.log(5, tmpErrorMsg);
			throw new javax.jms.JMSException("Can't build message - - no RECORDTYPE found");
		}
		Values mxMessageData = mxData.getValues("ER");

		if (recordType.equalsIgnoreCase("OAG"))
		{
			xml = Util.valuesToXMLString(mxMessageData);
		} else if (recordType.equalsIgnoreCase("MAXIMO"))
		{
			// Each connection name has its own MQ config entry; an absent MQRecordType means plain
			// XML.
			String lMQRecordType = MQManager.MQConfig.getValues(connName).getString("MQRecordType");
			if (lMQRecordType != null)
			{
				if (lMQRecordType.equalsIgnoreCase("MAXIMO_VALUES"))
				{
					xml = Util.valuesToValuesXMLString(mxMessageData);
				} else
				{
					xml = Util.valuesToXMLString(mxMessageData);
				}
			} else
			{
				xml = Util.valuesToXMLString(mxMessageData);
			}

		} else
		{
			String tmpErrorMsg = "Recordtype " + recordType + " not supported for MQ Series";
			throw new javax.jms.JMSException(tmpErrorMsg);
		}
		return xml;
	}

	/**
	 * A null connection means no DB work was done. SQL errors are logged and not thrown, so the
	 * caller's errorCode stays as set.
	 */
	private static void rollbackDB(Connection con)
	{
		try
		{
			if (con != null)
			{
				con.rollback();
			}
		} catch (SQLException ee)
		{
			ee.printStackTrace();
			Debug.log(5, "Can't rollback data from database.");
		}
	}

	/**
	 * Rollback discards the uncommitted put; if rollback throws, close is skipped and the error is
	 * only logged.
	 */
	private static void rollbackMQ(Session session)
	{
		try
		{
			if (session != null)
			{
				session.rollback();
				session.close();
			}
		} catch (javax.jms.JMSException ee)
		{
			ee.printStackTrace();
			Debug.log(5, "Can't rollback data from MQ.");
		}
	}

	// Send to http destination
	public static Values doHttpPost(String connKey, Values input)
	{
		// The result is the input document itself, with errorCode and possibly confirmation set. A
		// response header status of "200" gives "OK"; any other status returns at once with the
		// header's statusMessage as errorCode.
		Debug.log(5, "MXOut.doHttpPost() entering. ConnectionName=" + connKey + " data " + input);

		Values retVals = input;

		String urlToSent = Util.getHttpUrl(connKey); // url configured for the connection name

		Debug.log(10, "url: " + urlToSent);

		String xmldata = null;
		try
		{
			// The XML is sent as a single line ending in CRLF. A serialization error is recorded
			// in errorCode, but the post still goes ahead.
			xmldata = Util.valuesToXMLString(retVals);
			xmldata = Util.removeNewLineChars(xmldata);
			xmldata = xmldata + "\r\n";
		} catch (Exception e)
		{
			e.printStackTrace();
			retVals.put("errorCode", e.toString());
		}

		Debug.log(5, "MXOut.doHttpPost() - xmldata: " + xmldata);

		Values httpInput = new Values();
		httpInput.put("url", urlToSent);
		httpInput.put("xmldata", xmldata);
		httpInput.put("content_type", "text/xml");

		try
		{
			// The exit runs with bBefore true on the request and with false on the response, so a
			// configured map can rewrite both.
			httpInput = doHTTPExit(true, connKey, httpInput);
			Debug.log(5, "MXOut.doHttpPost() - Return from HTTP Exit before posting data is " + httpInput);
			Values httpResult = Service.doInvoke("mxIntegration.JMIGFlows", "http", httpInput);
			Debug.log(5, "MXOut.doHttpPost() - Return from HTTP post service is " + httpResult);

			httpResult = doHTTPExit(false, connKey, httpResult);
			Debug.log(5, "Return from ERP Exit of HTTP post service is " + httpResult);

			String xmlStr = "";
			Values head = httpResult.getValues("header");

			// Without a header the status check is skipped, and errorCode comes only from the
			// result body.
			if (head != null)
			{
				Debug.log(5, "Got http header " + head);
				String status = head.getString("status");
				// Compared as a string, so any other success code such as "201" is treated as a
				// failure.
				if (status.equalsIgnoreCase("200"))
				{
					//Everything fine , posted ....
					retVals.put("errorCode", "OK");
				} else
				{
					System.out.println("Bad Status code returned " + status);
					Debug.log(5, "Bad Status code returned " + status);
					retVals.put("errorCode", head.getString("statusMessage"));
					return retVals;
				}
			}

			// errorCode and confirmation from the result XML override the header outcome. With no
			// result body only a returnCode note is added, and errorCode keeps the header's value.
			xmlStr = httpResult.getString("result");
			if (xmlStr != null && xmlStr.length() > 0)
			{
				Debug.log(5, "result from http post: " + xmlStr);
				Values result = Util.XMLStringToValues(xmlStr);

				if (result.getString("errorCode") != null)
					retVals.put("errorCode", result.getString("errorCode"));
				if (result.getString("confirmation") != null)
					retVals.put("confirmation", result.getString("confirmation"));
			} else

				retVals.put("returnCode", "No result from HTTP post returned");

		} catch (Exception e)
		{
			e.printStackTrace();
			retVals.put("errorCode", e.toString());
		}

		return retVals;
	}

/**
 * Runs the optional HTTPExit service from the connection's map package. No map, or "NOMAP",
 * returns inputData unchanged. A package without HTTPExit is tolerated: the
 * UnknownServiceException is logged and the input, now carrying bBefore, is returned.
 */
private static Values doHTTPExit(boolean bBefore, String connKey, Values inputData) throws Exception
{
	Debug.log(5, "MXOut.doHTTPExit()" + " stated. bBefore = " + bBefore);

	Values retVals = inputData;

	String mapDir = Util.getMapDirName(connKey);

	if ((mapDir != null) && (!mapDir.equals("NOMAP")))
	{
		if (bBefore)
			inputData.put("bBefore", "true");
		else
			inputData.put("bBefore", "false");

		// A name without a dot is resolved in the default package; for example "ERP1" becomes
		// "mxIntegration.JMIGFlows.ERP1", while "custom.maps" is kept as is.
		if (mapDir.indexOf(".") == -1)
			mapDir = "mxIntegration.JMIGFlows." + mapDir; // unqualified names live in the default flow package
		Debug.log(5, "MXOut.doHTTPExit() - mapDir = " + mapDir);

		try
		{
			retVals = Service.doInvoke(mapDir, "HTTPExit", inputData);

		} catch (UnknownServiceException useEx1)
		{
			Debug.log(5, "MXOut.doHTTPExit() - No ERP exit found for http post");
		}
	}

	return retVals;
}

/**
 * Sends the event to another integration server through client Context c. With useWMMQ "Yes", the
 * ER document goes as XML in msgBody to the configured service:method, and the queue transaction
 * named by the returned connectionID is committed and closed there. Otherwise a copy of mxdata's
 * ER, DESTINATION, SENDER and RECORDTYPE goes to the configured method, or to ProcessDataOut on
 * that server when none is set. The reply replaces ret, and exceptions become errorCode.
 */
private static Values processB2B(Values ret, com.wm.app.b2b.client.Context c, Values connection) throws com.wm.app.b2b.client.ServiceException
{
	if ("Yes".equalsIgnoreCase(connection.getString("useWMMQ")))
	{
		try
		{
			Values vDoc = new Values();
			Values sessionData = new Values();
			Values erData = ret.getValues("mxdata").getValues("ER");
			String xml = Util.valuesToXMLString(erData);
			vDoc.put("msgBody", xml);
			String extMethodName = connection.getString("extmethodname");
			if (extMethodName == null || extMethodName.length() == 0)
			{
				ret.put("errorCode", "No method name found in External Method");
				Debug.log(5, "No method name found in External Method ");
				throw new com.wm.app.b2b.client.ServiceException("No method name found in External Method ");
			}
			int colon = extMethodName.indexOf(":");
			if (colon == -1)
			{
				ret.put("errorCode", "No method name found in External Method");
				Debug.log(5, "No method name found in External Method ");
				throw new com.wm.app.b2b.client.ServiceException("No method name found in External Method : " + extMethodName);
			}
			// The method is split at the first colon; for example "pkg.svc:send" gives service
			// "pkg.svc" and method "send".
			String service = extMethodName.substring(0, colon);
			String method = extMethodName.substring(colon + 1);
			ret = c.invoke(service, method, vDoc);
			// commit the queue transaction
			sessionData.put("connectionID", ret.getString("connectionID"));
			ret = c.invoke("wm.queue.runtime", "commit", sessionData);
			ret = c.invoke("wm.queue.runtime", "closeConnection", sessionData);
			ret.put("errorCode", "OK");

		} catch (Exception wme)
		{
			wme.printStackTrace();
			// ret may already be the remote reply here, so the errorCode is written into that
			// document.
			ret.put("errorCode", "Exception in processB2B : " + wme.getMessage());
			Debug.log(5, "Exception in processB2B : " + wme.getMessage());
		}
	} else
	{
		try
		{
			Values vDoc = new Values();
			Values tmpValues = new Values();

			tmpValues.put("ER", ret.getValues("mxdata").getValues("ER"));
			tmpValues.put("DESTINATION", ret.getValues("mxdata").getString("DESTINATION"));
			tmpValues.put("SENDER", ret.getValues("mxdata").getString("SENDER"));
			String recordType = ret.getValues("mxdata").getString("RECORDTYPE");
			if (recordType != null)
			{
				tmpValues.put("RECORDTYPE", recordType);
			}

			vDoc.put("mxdata", tmpValues);
			// check which method to call
			String extMethodName = connection.getString("extmethodname");
			if (extMethodName == null || extMethodName.length() == 0)
			{
				// With no external method set, the remote server's own ProcessDataOut routes the
				// copy by the DESTINATION it carries.
				ret = c.invoke("mxIntegration.MXOut", "ProcessDataOut", vDoc);
			} else
			{
				int colon = extMethodName.indexOf(":");
				if (colon == -1)
				{
					throw new com.wm.app.b2b.client.ServiceException("No method name found in External Method : " + extMethodName);
				}
				String service = extMethodName.substring(0, colon);
				String method = extMethodName.substring(colon + 1);
				ret = c.invoke(service, method, vDoc);
			}

		} catch (Exception wme)
		{
			wme.printStackTrace();
			ret.put("errorCode", "Exception in processB2B : " + wme.getMessage());
			Debug.log(5, "Exception in processB2B : " + wme.getMessage());
		}
	}
	return ret;
}

/**
 * This has the same logic as processB2B, but the services are invoked in this server through
 * Service.doInvoke instead of a client Context, and a missing external method name is an error.
 */
private static Values processLocalB2B(Values ret, Values connection) throws com.wm.app.b2b.client.ServiceException
{
	if ("Yes".equalsIgnoreCase(connection.getString("useWMMQ")))
	{
		try
		{
			Values vDoc = new Values();
			Values sessionData = new Values();
			Values erData = ret.getValues("mxdata").getValues("ER");
			String xml = Util.valuesToXMLString(erData);
			vDoc.put("msgBody", xml);
			String extMethodName = connection.getString("extmethodname");
			if (extMethodName == null || extMethodName.length() == 0)
			{
				ret.put("errorCode", "No method name found in External Method");
				Debug.log(5, "No method name found in External Method ");
				throw new com.wm.app.b2b.client.ServiceException("No method name found in External Method ");
			}
			int colon = extMethodName.indexOf(":");
			if (colon == -1)
			{
				ret.put("errorCode", "No method name found in External Method");
				Debug.log(5, "No method name found in External Method ");
				throw new com.wm.app.b2b.client.ServiceException("No method name found in External Method : " + extMethodName);
			}
			String service = extMethodName.substring(0, colon);
			String method = extMethodName.substring(colon + 1);
			// Invoked in this server; the reply's connectionID is then used to commit and close
			// the queue transaction locally.
			ret = Service.doInvoke(service, method, vDoc);
			// commit the queue transaction
			sessionData.put("connectionID", ret.getString("connectionID"));
			ret = Service.doInvoke("wm.queue.runtime", "commit", sessionData);
			ret = Service.doInvoke("wm.queue.runtime", "closeConnection", sessionData);
			ret.put("errorCode", "OK");

		} catch (Exception wme)
		{
			wme.printStackTrace();
			ret.put("errorCode", "Exception in processLocalB2B : " + wme.getMessage());
			Debug.log(5, "Exception in processLocalB2B : " + wme.getMessage());
		}
	} else
	{
		try
		{
			Values vDoc = new Values();
			Values tmpValues = new Values();

			tmpValues.put("ER", ret.getValues("mxdata").getValues("ER"));
			tmpValues.put("DESTINATION", ret.getValues("mxdata").getString("DESTINATION"));
			tmpValues.put("SENDER", ret.getValues("mxdata").getString("SENDER"));
			String recordType = ret.getValues("mxdata").getString("RECORDTYPE");
			if (recordType != null)
			{
				tmpValues.put("RECORDTYPE", recordType);
			}

			vDoc.put("mxdata", tmpValues);
			String extMethodName = connection.getString("extmethodname");
			if (extMethodName == null || extMethodName.length() == 0)
			{
				// With no external method configured there is no service to hand the data to:
				// ProcessDataOut in this server would send it to this same destination again.
				ret.put("errorCode", "No method name found in External Method");
				Debug.log(5, "No method name found in External Method ");
				throw new com.wm.app.b2b.client.ServiceException("No method name found in External Method ");
			} else
			{
				int colon = extMethodName.indexOf(":");
				if (colon == -1)
				{
					ret.put("errorCode", "No method name found in External Method");
					Debug.log(5, "No method name found in External Method ");
					throw new com.wm.app.b2b.client.ServiceException("No method name found in External Method : " + extMethodName);
				}
				String service = extMethodName.substring(0, colon);
				String method = extMethodName.substring(colon + 1);
				// The reply of the configured service replaces ret and must carry errorCode "OK"
				// for ProcessDataOut to commit.
				ret = Service.doInvoke(service, method, vDoc);
			}

		} catch (Exception wme)
		{
			wme.printStackTrace();
			ret.put("errorCode", "Exception in processLocalB2B : " + wme.getMessage());
			Debug.log(5, "Exception in processLocalB2B : " + wme.getMessage());
		}
	}
	return ret;
}

/**
 * Client Contexts keyed by trimmed connection name, shared across all calls; Hashtable
 * synchronizes single put and get calls.
 */
static Hashtable b2bConnections = new Hashtable();
/**
 * The "Connections" section of Util.config, read once at class initialization. Each entry is keyed
 * by connection name and holds the type, server, userName, password, dbSchemaOwner, useWMMQ and
 * extmethodname values read above.
 */
static Values config = Util.config.getValues("Connections");
}
