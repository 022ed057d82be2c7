package mxIntegration;

import com.wm.app.b2b.server.Service;
import com.wm.util.Values;

/**
 * Direct call to an external system: hands the ER to the ProcessExtIn flow service.
 */
public final class ExtInServices
{
	public static final Values processExtIn(Values mxData) throws Exception
	{
		Values doc = new Values();
		doc.put("boundNode", mxData.getValues("ER"));
		Values flowInValues = new Values();
		flowInValues.put("DESTINATION", mxData.getString("DESTINATION"));
		flowInValues.put("SENDER", mxData.getString("SENDER"));
		flowInValues.put("xmldata", Service.doInvoke("pub.web", "recordToDocument", doc).getString("xmldata"));
		return Service.doInvoke("mxIntegration.JMIGFlows", "ProcessExtIn", flowInValues);
	}
}
