import com.wm.app.b2b.server.Service;
import com.wm.util.Debug;
import com.wm.util.Values;

/**
 * The MXIn class delivers an inbound record to its destination: the MAXIMO system or a file.
 */
public final class MXIn
{
	/**
	 * Delivers the IR (else the ER) to a MAXIMO destination and the ER (else the IR) to a TOFILE
	 * destination. The request is changed in place and returned, with errorCode and, from the MAXIMO
	 * system, confirmation. It never throws.
	 */
	public static final Values ProcessDataIn(Values request)
	{
		try
		{
			Values mxData = request.getValues("mxdata");
			if (mxData == null)
			{
				request.put("errorCode", "Can't get MAXIMO data");
				Debug.log(5, "Can't get MAXIMO data");
				return request;
			}
			Values ir = mxData.getValues("IR");
			Values er = mxData.getValues("ER");

			String destName = mxData.getString("DESTINATION");
			if (destName == null)
				destName = getControlArea(ir != null ? ir : er).getString("DESTINATION");
			Values connection = MXOut.config.getValues(destName);
			if (connection == null)
			{
				request.put("errorCode", "Destination is not defined " + destName);
				Debug.log(5, "Destination is not defined " + destName);
				return request;
			}

			String destType = connection.getString("type");
			if ("TOFILE".equalsIgnoreCase(destType))
			{
				Values record = er != null ? er : ir;
				MXOut.writeTofile(Util.valuesToXMLString(record), getControlArea(record).getString("INTERFACE"));
				request.put("errorCode", "OK");
			} else if ("MAXIMO".equalsIgnoreCase(destType))
			{
				Values flowInValues = new Values();
				flowInValues.put("DESTINATION", destName);
				flowInValues.put("xmldata", Util.valuesToXMLString(ir != null ? ir : er));
				String xmlValResult = Service.doInvoke("mxIntegration.JMIGFlows", "ProcessMXIn", flowInValues).getString("result");
				if (xmlValResult == null || xmlValResult.length() == 0)
				{
					request.put("errorCode", "MXIn.ProcessDataIn() - No result from ProcessMXIn");
				} else
				{
					Values converted = Util.XMLStringToValues(xmlValResult);
					request.put("errorCode", converted.getString("errorCode"));
					request.put("confirmation", converted.getString("confirmation"));
				}
			} else
			{
				request.put("errorCode", "MXIn.ProcessDataIn() - Destination type " + destType + " not supported");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			request.put("errorCode", e.toString());
		}
		Debug.log(5, "MXIn.ProcessDataIn() - errorCode " + request.getString("errorCode"));
		return request;
	}

	/** The CONTROLAREA of the first record, else the first DATAKEY. */
	private static Values getControlArea(Values records)
	{
		Values first = records.getValues((String) records.keys().nextElement());
		if (first != null && first.getValues("CONTROLAREA") != null)
			return first.getValues("CONTROLAREA");
		return records.getValuesArray("DATAKEY")[0];
	}
}
