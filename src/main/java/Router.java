import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.net.HttpHeader;
import com.wm.util.Debug;
import com.wm.util.List;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.xml.XmlElement;
import com.wm.xml.XmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;

import psdi.iface.mic.MicValuesClone;

public final class Router
{
	static final Router _instance
		= new Router();

	static Router _newInstance()
	{
		return new Router();
	}

	static Router _cast(Object o)
	{
		return (Router) o;
	}

	/**
	 * Holds the Values object that MXOut.config referred to when this class was initialised; a
	 * later reassignment there is not seen here.
	 */
	static Values config = MXOut.config;
	/**
	 * A map directory with this name means no translation: the data goes directly to MXOut or
	 * MXIn.
	 */
	static final String NOMAP = "NOMAP";





/**
 * Receives data from MAXIMO and sends to external system
 * The route is based on IR record from incoming Values object
 * @param mxData 	request holding the IR and ER records under 'mxdata'
 *
 * mxdata:
 * 	IR
 * 		IR1
 * 			CONTROLAREA
 *	 			DESTINATION
 * 			QUERYDATA
 * 			DATAKEY
 * 			DATAKEY
 * 			...
 *   		IR2
 *   		...
 * 	ER (optional)
 * 		ER1
 * 			CONTROLAREA
 *	 			DESTINATION
 * 			QUERYDATA
 * 			DATAKEY
 * 			DATAKEY
 * 			...
 *   		ER2
 *   		...
 *
 */

public static final Values routeDataOut(Values mxData) {
	Debug.log(5,"routeDataOut started "+mxData);
	System.out.println("Router.routeDataOut() - Receiving data from MAXIMO");

    // next actions:
    // - get record with IR from incomming Values
    // - get serviceName and serviceDir from the map directory of the destination
    // - invoke service
    String errMsg="";
	Values retData = mxData;
	Values data = null;
	String ifaceName = "UNDEFINED";
	boolean hasIR = true;

	try	{
		data = mxData.getValues("mxdata");

		if( data == null ) {
			errMsg = "Can't get MAXIMO data";
			retData.put("errorCode", errMsg);
			Debug.log(5,errMsg);
			return retData;
		}

		// Mapping is done only when an IR is present; otherwise the data goes straight to MXOut.
		hasIR = data.getValues( "IR" )!=null ;
			// consider mode only when IR provided in inpput
		if( hasIR ) {
			// The first key of IR is taken as the IR1 record. An empty IR makes nextElement throw
			// rather than return null.
			String irKey = (String) data.getValues("IR").keys().nextElement();
			ifaceName = data.getValues("IR").getValues(irKey).getValues("CONTROLAREA").getString("INTERFACE");
			// Besides returning the directory, this copies the trimmed DESTINATION and SENDER,
			// plus RECORDTYPE and INTERFACE, into data; the logging in the finally block reads
			// DESTINATION and SENDER from there, so without an IR nothing is logged unless mxdata
			// already carries them.
			String serviceDir = getMapDirectoryOut(data);

			if( serviceDir == null ) {
				errMsg = "Map directory is not defined. No mapping available";
				System.out.println( errMsg );
				Debug.log(4,errMsg);
	        	retData.put("errorCode",errMsg );
	        	return retData;
			}

			if(!serviceDir.equals(NOMAP)) {			

				String serviceFullName = "";
				// A name with a dot is taken as a full service folder; a bare name such as "ABC"
				// becomes "mxIntegration.JMIGFlows.ABC".
				if ( serviceDir.indexOf(".") != -1 ) {
					serviceFullName = serviceDir;
				} else {
					serviceFullName = "mxIntegration.JMIGFlows."+serviceDir;
				}

			    retData.put("serviceDir", serviceFullName);
			    // The ProcessDataOut service of the map folder has to put serviceName into its
			    // result; otherwise the request stops here with an error.
			    retData = Service.doInvoke(serviceFullName, "ProcessDataOut", retData);

				String serviceName = retData.getString("serviceName");

		    	if( serviceName == null ) {
		    		retData.put("errorCode", "No service name specified");
		    		return retData;
		    	}

				retData = invokeService( retData );

				retData = MXOut.ProcessDataOut( retData );

			} else {
				retData = MXOut.ProcessDataOut( mxData );
			}
		} else {
			retData = MXOut.ProcessDataOut( mxData );
		}
	} catch (Throwable e)	{
		e.printStackTrace();
		retData.put("errorCode", e.toString());
	} finally {
		// Call transaction logging service
		if( data == null ) {
			return retData;
		}

		String toDestName = data.getString( "DESTINATION" );
		if( toDestName == null ) {
			Debug.log(4,"No destination found for logging "+retData);
			return retData;
		}

		Values dest = config.getValues( toDestName );

		if( dest == null ) {
			errMsg = "Destination is not defined "+toDestName;
			System.out.println( errMsg );
			Debug.log(5,errMsg);
			return retData;
		}

	    String doLogging = dest.getString( "doLogging" );

	    if( doLogging == null ||
	    		doLogging.equalsIgnoreCase( "No" ) ) {

			Debug.log(5,"Logging out is disabled.");

			return retData;
	    }

		String senderName = data.getString( "SENDER" );

		if( senderName == null ) {
			Debug.log(5,"No sender found for logging "+retData);
			return retData;
		}

		// Status 1 is logged only for errorCode "OK"; any other value, or none, logs status 2.
		if( retData.get ("errorCode")!=null && retData.get ("errorCode").equals("OK") ) {
			Util.logTransaction( data.getValues("ER"), senderName, toDestName, ifaceName, 1 );
		} else {
			Util.logTransaction( data.getValues("ER"), senderName, toDestName, ifaceName, 2 );
		}
	}
	return retData;
}

public static final Values logTransaction( Values mxdata ) {
	return mxdata;
}


/**
 * Needs IR with a CONTROLAREA that has non-blank DESTINATION and SENDER. On failure it writes the
 * reason into errorCode of IRValues and returns null, even when a map directory exists.
 */
public static String getMapDirectoryOut(Values IRValues) {
	Values IR = IRValues.getValues("IR");
	if( IR == null ) return null;

	String inKey = (String)IR.keys().nextElement();
	if( inKey == null ) return null;

	Values IR1 = IR.getValues(inKey);
	Values controlArea = IR1.getValues("CONTROLAREA");
	if( controlArea == null ) {
		IRValues.put("errorCode","getMapDirectoryOut():Control area is null"+IR);
		Debug.log(5,"getMapDirectoryOut():Control area is null");
		return null;
	}

	String destName = controlArea.getString("DESTINATION");

	if( destName == null || destName.trim().equals("") ) {
		IRValues.put("errorCode","getMapDirectoryOut():Destination name is empty "+IR);
		Debug.log(5,"getMapDirectoryOut():Destination name is empty");
		return null;
	}

	destName = destName.trim();

	IRValues.put("DESTINATION", destName);
	Debug.log(5,"getMapDirectoryOut(): destName = "+destName);

	String directoryName = Util.getMapDirName(destName);

	String senderID = controlArea.getString("SENDER");
	if( senderID == null || senderID.trim().equals("") ) {
		IRValues.put("errorCode","getMapDirectoryOut() Sender system is not defined.");
		Debug.log(5,"getMapDirectoryOut() Sender system is not defined.");
		return null;
	}

	senderID = senderID.trim();
	Debug.log(5,"senderID="+senderID);

	IRValues.put("SENDER", senderID);
	IRValues.put("RECORDTYPE",controlArea.getString("RECORDTYPE"));
	IRValues.put("INTERFACE",controlArea.getString("INTERFACE"));

	return directoryName;
}

/**
 * Invokes translation service
 * @param values 	request:
 * 					mxdata
 * 						IR
 * 						ER
 * 					DESTINATION
 * 					SENDER
 * 					serviceDir
 * 					serviceName
 *
 * @return 			result of the translation service under 'mxdata' and errorCode
 */

	public static Values invokeService(Values values)
			throws Exception {
		Values result = null;
		Values newValues = new Values();
		// mxdata must be present, or this throws. Only IR and ER go to the service, together with
		// the routing fields.
		newValues.put("IR", values.getValues("mxdata").getValues("IR"));
		newValues.put("ER", values.getValues("mxdata").getValues("ER"));
		// A top-level DESTINATION, SENDER or RECORDTYPE wins over the one inside mxdata; INTERFACE
		// is taken only from the top level.
		if (values.getString("DESTINATION") != null) {
			newValues.put("DESTINATION", values.getString("DESTINATION"));
		} else {
			newValues.put("DESTINATION", values.getValues("mxdata").getString("DESTINATION"));
		}
		if (values.getString("SENDER") != null) {
			newValues.put("SENDER", values.getString("SENDER"));
		} else {
			newValues.put("SENDER", values.getValues("mxdata").getString("SENDER"));
		}
		if (values.getString("RECORDTYPE") != null) {
			newValues.put("RECORDTYPE", values.getString("RECORDTYPE"));
		} else {
			newValues.put("RECORDTYPE", values.getValues("mxdata").getString("RECORDTYPE"));
		}
		if (values.getString("INTERFACE") != null) {
			newValues.put("INTERFACE", values.getString("INTERFACE"));
		}


    	newValues.put("ORGID", values.getString("ORGID"));
    	newValues.put("SITEID", values.getString("SITEID"));

		String serviceName = values.getString("serviceName");
		String serviceDir = values.getString("serviceDir");

		// NOMAP and empty names return the original request with an errorCode, not the wrapped
		// result built below.
		if ((serviceName == null) || serviceName.equals("") || serviceName.equals(NOMAP)) {
			values.put("errorCode", "No service to invoke");
			return values;
		}

		if ((serviceDir == null) || serviceDir.equals("")) {
			values.put("errorCode", "No Service directory specified");
			return values;
		}

		newValues.remove("mxdata");

		result = Service.doInvoke(serviceDir, serviceName, newValues);

		Values newRet = new Values();
		newRet.put("mxdata", result);

		// The service result is wrapped under mxdata; errorCode is the service's own error when
		// present, else "OK".
		if (result.getString("errorCode") != null) {
			newRet.put("errorCode", result.getString("errorCode"));
		} else {
			newRet.put("errorCode", "OK");
		}
		return newRet;
	}



	/**
	 * This method builds Values object according to pre-compiled information
	 * about Pub doc from translation service.
	 * @param values request:
	 * 								Values object.
	 * 	mxdata
	 * 	serviceName
	 * 	serviceDir
	 * @return	Values well-formmated tree of data
	 */

	public static Values buildValidValues(Values values)
			throws ServiceException, Exception {
		Values data = values.getValues("mxdata");
		if (data == null) {
			throw new ServiceException("buildValidValues() - No mxdata found "+values);
		}

		String serviceDir = values.getString("serviceDir");

		if (serviceDir == null) {
			throw new ServiceException("buildValidValues() - No Map Directory found "+values);
		}

		String serviceName = values.getString("serviceName");
		if (serviceName == null) {
			throw new ServiceException("buildValidValues() - No service name found "+values);
		}

		String IRRecName = getRecordName(serviceDir, serviceName, "IR");
		String ERRecName = getRecordName(serviceDir, serviceName, "ER");

		Values irValues = data.getValues("IR");
		Values erValues = data.getValues("ER");

		Values newVals = buildValidValues(irValues, IRRecName);

		Values newErVals = buildValidValues(erValues, ERRecName);

		// The re-parsed IR and ER replace the originals inside the caller's mxdata, and the same
		// request object is returned.
		data.put("IR",newVals);
		data.put("ER",newErVals);

		return values;
	}

	/**
	 * This method builds a Values object from the received one:
	 *  1) converts it to the XML-string,
	 * 	2) parses it again against the given record with makeArrays=false,
	 *  3) removes some redundant leafs.
	 *
	 * @param values 	deep <values> tree built from Maximo.
	 * @param recName	name of the record in map
	 */

	public static Values buildValidValues(Values values, String recName)
			throws Exception
	{

        // convert Values to XML string

        String xmlString = Util.valuesToXMLString(values);

        Values parseInput = new Values();
        // Parsing against the record from the map makes the tree follow that record's structure
        // rather than the raw XML.
        parseInput.put("makeArrays", "false");
        parseInput.put( "recordName", recName );
        parseInput.put( "xmldata", xmlString );

        Values parsedValues = Util.XMLStringToValues( parseInput );

        Values fixedValues = fixRecord(parsedValues);

        return removeXmlTag(fixedValues);
	}


	/**
	* Converts raw XML string into Values object
	*
	* @param xmldata - xmlstring.
	* @return		Decode xml data into Values
	*/

	public static Values getERDataFromXMLString(String xmldata)
			throws Exception
	{
		return Util.XMLStringToValues(xmldata);
	}


	/**
	* Retrieves the name of the Map directory for the sender of the request.
	*
	* The sender is taken from 'SENDER' of the request, or else from
	* 'mxdata.SENDER'.
	*
	* @param values request
	* @return name of the Map directory, or null when no sender is defined
	*/

	public static String getMapDirectoryIn(Values values) throws Exception
	{

		// Get SENDER key
		String senderID = values.getString("SENDER");

		// SENDER is defined outside of the mxdata record!


		if( senderID == null || senderID.equals("") ) {
			Debug.log(5,
					  "Router.getMapDirectoryIn() - " +
					  "No sender defined outside of ER record!");
			// When the top-level SENDER is missing or empty, mxdata must be present, or this
			// throws.
			values = values.getValues("mxdata");
			senderID = values.getString("SENDER");
			if( senderID == null || senderID.equals("") ) {
				Debug.log(5,
					  "Router.getMapDirectoryIn() - " +
					  "No sender defined");
				return null;
			}
		}

		return Util.getMapDirName(senderID);
	}



	/**
	 * Process Input data for any supported records
	 *
	 * @param inputValues request with 'node', 'xmldata' or 'message'
	 * @return request, including mxdata.ER and ER
	 *
	 */


	  public static final Values getDataIn( Values inputValues )
	  {

	  Values request = inputValues;
      int nRet = 0; // OK
      String errMsg = "";

	  // This is set to "OK" up front so that the finally block can tell whether a service call
	  // since then left its own error; that error is appended to the new message after a line
	  // separator.
	  request.put("errorCode", "OK");

        try {
            // Input is taken from 'node' first, then 'xmldata', then 'message.messagebody'; the
            // string forms are first turned into a document.
            if( request.get("node") == null ) {
                if( request.getString("xmldata") == null ) {
                   // Get data from 'message'
                   Values message = request.getValues("message");
                   if (message==null) {
                        Debug.log(5,"no 'xmldata' found");
                        errMsg = "can't get xmlData nor node from incoming object "+request.toString();
                        nRet = 1;
                        // The finally block still runs after this return and writes errMsg into
                        // errorCode.
                        return request;
                   } else {
                        request.put("xmldata",(String)message.get("messagebody"));
                        request.put("encoding","autoDetect");
                        request.put("isXML","true");
				         request = Service.doInvoke("pub.web", "stringToDocument", request);
                   }
                } else {
                    // create Document instance

                    request.put("encoding","autoDetect");
                    request.put("isXML","true");
				    request = Service.doInvoke("pub.web", "stringToDocument", request);
                }
            }

		  // convert the document to a record

	        Values record = Service.doInvoke("pub.web", "documentToRecord", request );

	            Debug.log(5,"Fixing record first time in getDataIn() of Router");
	            Values boundNodeValues = new Values();
	            boundNodeValues.put("boundNode", record.getValues("boundNode"));
	            Values fix = fixRecord(boundNodeValues);
	            Values boundNode = fix.getValues("boundNode");
	            Values boundNodeClone = removeXmlTag(boundNode);
				if( boundNodeClone != null ) {
	   				// build valid 'mxdata'
		        	Values mxData = new Values();
		            mxData.put("ER", boundNodeClone);
		            // put new mxdata
		            request.put("mxdata", mxData);
		            request.put("ER", boundNodeClone);
				} else {
					errMsg = "Can't build ER data from xmldata ";
                    nRet = 1;
				}

	     }  catch (Throwable e)
	     {
	     	errMsg = "Got Exception "+e.toString();
	     	nRet = 1;
	     } finally {

     	    if( nRet != 0 ) {
                String orgError = request.getString("errorCode");
                if( orgError != null && !orgError.equals("OK")) {
                    errMsg = "getDataIn() - "+errMsg+System.getProperty("line.separator")+orgError;
                }
                request.put("errorCode", errMsg);
                Debug.log(5,errMsg);
            }

        }

	     return request;
	}


/**
	 * Gets XML data from Request, builds the ER/IR records and passes them
	 * to MXIn for processing
	 *
	 * @param inputValues request with the incoming data, SENDER and serviceName
	 * @return request with errorCode and retNode
	 *
	 */
	public static Values processDataIn( Values inputValues )
		 {

      String errMsg = "";
      int nRet = 0; // OK

    Debug.log(5,"Router.processDataIn() started "+inputValues);

    Values request = inputValues;
    Values logData = new Values();
    try {
        if(  request.getString("SENDERTYPE") != null &&
        		  request.getString("SENDERTYPE").equals("INTERTABLE")  ) {
        	if (request.getString("SENDERTYPE")!=null && request.getString("SENDERTYPE").equals("INTERTABLE")) {
	        	Debug.log(5,
				  "Router.processDataIn() - SENDERTYPE==INTERTABLE");

				// For INTERTABLE senders, 'xmldata' holds a Values tree rather than a string, and
				// its mxdata becomes the request's mxdata. Both IR and ER must have a DATAKEY
				// array. This path skips validation, map lookup, the translation service and
				// verifyIRDestination, and leaves logData empty, so no transaction is logged.
				Values dataValues = request.getValues("xmldata");
				dataValues = dataValues.getValues("mxdata");
				int i;
				request.put("mxdata", dataValues);
				request.remove("xmldata");
				Values IR, ER, datakeyValues;
				IR = request.getValues("mxdata").getValues("IR");
				datakeyValues = IR.getValuesArray("DATAKEY")[0];
				
				// DESTINATION goes only on the first DATAKEY, while ORGID and SITEID go on every
				// one.
				datakeyValues.put("DESTINATION",inputValues.getString("DESTINATION"));
				
				int irArraySize = request.getValues("mxdata").getValues("IR").getValuesArray("DATAKEY").length;
				Debug.log(5, "size of IR datakey array is:"+irArraySize);
				for(i=0; i< irArraySize;i++) {	
					IR = request.getValues("mxdata").getValues("IR");
					datakeyValues = IR.getValuesArray("DATAKEY")[i];
					datakeyValues.put("ORGID",inputValues.getString("ORGID"));
					datakeyValues.put("SITEID",inputValues.getString("SITEID"));
				}
				// now do the erdatakey
				ER = request.getValues("mxdata").getValues("ER");
				datakeyValues = ER.getValuesArray("DATAKEY")[0];
				
				datakeyValues.put("DESTINATION",inputValues.getString("DESTINATION"));
				
				int erArraySize = request.getValues("mxdata").getValues("ER").getValuesArray("DATAKEY").length;
				Debug.log(5, "size of ER datakey array is:"+erArraySize);
				for(i=0; i< erArraySize;i++) {
					ER = request.getValues("mxdata").getValues("ER");
					datakeyValues = ER.getValuesArray("DATAKEY")[i];
					datakeyValues.put("ORGID",inputValues.getString("ORGID"));
					datakeyValues.put("SITEID",inputValues.getString("SITEID"));
				}
        	}
        } else {
	    	// validate requesters parameters
	    	validateInputParameters (inputValues);

			// get incoming document
		    request = getDataIn(inputValues);
			if( !request.getString("errorCode").equals("OK")) {
				nRet = 1;
				errMsg = request.getString("errorCode");
				return request;
			}

			//  build valid 'mxdata' for lookup Map Directory
	        String senderID = inputValues.getString("SENDER");

			String mapDirName = getMapDirectoryIn(request);

			if( mapDirName == null ) {
				errMsg = "No mapDir found for sender "+senderID+". Sender "+senderID+" must be defined";
				nRet = 1; // Error
				return request;
			}

			String serviceDir = "";
			if ( mapDirName.indexOf(".") != -1 ) {
				serviceDir = mapDirName;
			} else {
				serviceDir = "mxIntegration.JMIGFlows."+mapDirName;
			}

			request.put("serviceDir", serviceDir);

			if(!mapDirName.equals(NOMAP)) {
				// The ER record named in the flow signature of serviceName drives the second
				// parse, so field types follow that record.
				String recName = getRecordName( serviceDir, request.getString("serviceName"), "ER");

				request.put("makeArrays", "false");
				request.put( "recordName", recName );
	             Values record = Service.doInvoke("pub.web", "documentToRecord", request );

	             // fix non-types strings
	             request.remove("node");

	            Debug.log(5,"Fixing record second time");
	            Values boundNodeValues = new Values();
	            boundNodeValues.put("boundNode", record.getValues("boundNode"));
	            Values fix = fixRecord(boundNodeValues);
	            request.remove("boundNode");
	            Values boundNode = fix.getValues("boundNode");

		        Values boundNodeClone = removeXmlTag(boundNode);
		        Values boundNodeValuesIR = null;
				if( boundNodeClone != null ) {
					// An IR copy of the ER is made only for RECORDTYPE "MAXIMO"; without an IR in
					// logData the transaction is not logged.
					if( request.getString("RECORDTYPE")!=null && request.getString("RECORDTYPE").equalsIgnoreCase("MAXIMO") ) {
						MicValuesClone mic = new MicValuesClone();
		            	boundNodeValuesIR = mic.clone( boundNodeClone );
		            }
		            logData.put("ER",boundNodeClone);
					if( boundNodeValuesIR != null ) {
	   					logData.put("IR",boundNodeValuesIR);
		            }
					request.put("mxdata", logData);
			        // invoke service
					request = invokeService( request );

					if( !request.getString("errorCode").equals("OK")) {
						nRet = 1;
						errMsg = request.getString("errorCode");
						return request;
					}
				} else {
					errMsg = "Can't build ER data from xmldata ";
                    nRet = 1;
                    return request;
				} // mxData null
			} else { // NOMAP
					logData.put ("IR", logData.getValues ("ER"));
					
			}

			request = verifyIRDestination( request );
		}

	    request = MXIn.ProcessDataIn(request);

	     if( !request.getString("errorCode").equals("OK")) {
			nRet = 1;
			errMsg = request.getString("errorCode");
	     }

	     } catch (Throwable e) {
	     	e.printStackTrace();
	     	errMsg = "Exception caught in Router.processDataIn(): "+e.toString();
	     	nRet = 1;
	     } finally {
	     	// Build the service return values and the HTTP response

			Values retNode = new Values();				// create Values node for return xml doc
			retNode.put("errorCode", "OK");
			request.put("retNode", retNode);				// add Values node to request
			HttpHeader httpHeaderResp = null;
			try {
				httpHeaderResp = Service.getHttpResponseHeader(request);
			}
			catch (Exception e) {
				Debug.log(5, "Router.processDataIn() - Could not parse incoming Http Header");
			}

			if( nRet != 0 ) {
				errMsg = "Router.processDataIn() - "+errMsg;
				Debug.log(5,errMsg);
				
				request.put("errorCode", errMsg);
				retNode.put("errorCode", errMsg);
				if( httpHeaderResp != null ) {
					// On any failure the HTTP response becomes 500 with the error text as its
					// message.
					httpHeaderResp.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
					httpHeaderResp.setResponseMessage(errMsg);
				}
			}

			if( httpHeaderResp != null ) {
				// The confirmation id is copied to retNode only when an HTTP response header
				// exists.
				String confirmationTransId = request.getString("confirmation");
				if( confirmationTransId != null) {
					retNode.put("confirmation", confirmationTransId);
				}
			}

	     	     // Log input data
         Values irData = logData.getValues("IR");
    	 if( irData == null ) {
    	 	Debug.log(5,"Router.processDataIn() - logging. IR is null");
		 } else {

    	 String ir1Key = (String)irData.keys().nextElement();
    	 String toDestName = irData.getValues(ir1Key).getValues("CONTROLAREA").getString("DESTINATION");

		 if( toDestName != null ) {

		 Values dest = config.getValues(toDestName);

		 if( dest == null ) {
		 		errMsg = "Destination is not defined "+toDestName;
        		System.out.println( errMsg );
			 	Debug.log(5,errMsg);
			 } else {

		    String doLogging = dest.getString( "doLogging" );

		    if( doLogging != null && !doLogging.equalsIgnoreCase( "No" ) ) {

		 String fromName = irData.getValues(ir1Key).getValues("CONTROLAREA").getString("SENDER");

		 if( fromName != null ) {

		 String ifaceName = irData.getValues(ir1Key).getValues("CONTROLAREA").getString("INTERFACE");

		 if( ifaceName != null ) {

 		if( request.get ("errorCode")!=null && request.get ("errorCode").equals("OK")) {
	 		Util.logTransaction( logData.getValues("ER"), fromName, toDestName, ifaceName, 1 );
 		} else {
 			Util.logTransaction( logData.getValues("ER"), fromName, toDestName, ifaceName, 2 );

 	 	}
		 }
		 }
		    }
			 }
		 }
		 }
	   }

	     return request;
	}



/**
	*  Checks that the request carries data and the SENDER and serviceName parameters.
	*
	* @param values request
	*
	*/
	private static void validateInputParameters(Values values) throws Exception
	{
		// A request that carries only 'message' is rejected here, although getDataIn would accept
		// it.
		if( values.get("node") ==null && values.get("xmldata") ==null ) {
			throw new Exception("No data specified. "+values);
		}

		if(  values.get("SENDER") ==null ) {
			throw new Exception("No SENDER specified. "+values);
		}

		if( values.get("serviceName") ==null ) {
			throw new Exception("No serviceName specified. "+values);
		}
	   	return;
	}

/**
	 * searches and puts into request the name of the external destination.
	 * When the control area has no destination, the DESTINATION of the request
	 * or the default external system is used.
	 *
	 * @param values
	 * @return	request
	 */
	public static Values verifyIRDestination(Values values) throws Exception {

		Values request = values;
		Values mxData = values.getValues("mxdata");

		if (mxData == null) {
			throw new ServiceException("Can not get mxdata from initial object" + values);
		}

		// IR is preferred, and ER is used when there is no IR. The first key names the record
		// whose CONTROLAREA is used, and the first DATAKEY of mxdata stands in when it has none.
		Values ir = mxData.getValues("IR");
		if (ir == null) {
			ir = mxData.getValues("ER");
		}

		if (ir == null) {
			throw new ServiceException("No records found in mxdata " + values);
		}

		String ir1key = (String) ir.keys().nextElement();
		if (ir1key == null) {
			throw new ServiceException("No control area found in mxdata " + values);
		}

		Values controlArea = ir.getValues(ir1key).getValues("CONTROLAREA");

		if (controlArea == null) {
			try {
				controlArea = (mxData.getValuesArray("DATAKEY"))[0];
			} catch (NullPointerException e) {
				throw new ServiceException("No control area found in mxdata " + values);
			}
		}
		// The destination is taken from the control area, then from the request's DESTINATION,
		// then from the default external system. It is written back only when the control area had
		// none.
		String externalDestName = controlArea.getString("DESTINATION");
		if (externalDestName == null || externalDestName.equals("")) {
			if (values.getString("DESTINATION") != null && !values.getString("DESTINATION").equals(""))
				externalDestName = values.getString("DESTINATION");
			else {
				externalDestName = Util.getDefaultExtSysName();
				if (externalDestName == null || externalDestName.equals(""))
					throw new ServiceException(
							"ProcessDataIn() - Destination is not defined and no default destination exists.");
			}
			controlArea.put("DESTINATION", externalDestName);
		}

		return request;
	}



	/**
	*  Fix non-type data in Values object
	*
	* @param boundNode
	* @return
	*/
	public static Values fixRecord(Values boundNode) throws Exception
	{

		// round-trip through XMLCoder
		Coder coder = new XMLCoder( );
		// The encode and decode round trip returns a new tree, so the argument is left unchanged.
		byte[] bytes = coder.encodeToBytes( boundNode );
	    return coder.decodeFromBytes( bytes );
	}


	/**
	 * Get name of the record from pre-compiled map
	 *
	 * @param serviceDir
	 * @param serviceName
	 * @param recType type of the record (ER/IR, depends on service method which will process output data)
	 * @return	name of the ER/IR record from service signature
	 *
	 */
	public static String getRecordName(String serviceDir, String serviceName, String recType) throws Exception {
		List list = null;
		String signature = null;
		String sep = File.separator;
		String baseDir = Util.getFilePath(serviceDir);
		String flowPath = baseDir+sep
								+	serviceName+sep
								+	"flow.xml";
		try {
			File flowFile = new File(flowPath);
			// The flow file must resolve to a path under baseDir; a serviceName such as "../x" is
			// reported as no flow file found.
			if (!isWithinDirectory(new File(baseDir + sep), flowFile)) {
				throw new ServiceException( "getRecordName() - No flow file found "+ flowPath );
			}
			FileInputStream file = new FileInputStream(flowFile);
			XmlElement flow;
			try {
				XmlParser parse = new XmlParser( file );
				flow = parse.parse();
			} finally {
				file.close();
			}

	        // The map's record signature is found by the path FLOW, then MAP, then MAPTARGET, then
	        // the raw source of its Values element. A missing level gives null, and the next
	        // lookup then fails.
	        list = getList(flow.getChildren(),"FLOW"); //root
			list = getList(list,"MAP"); // MAPSET(for NA)
			list = getList(list,"MAPTARGET"); // MAPTARGET
	        signature = getData( list, "Values");
			XMLCoder coder = new XMLCoder();
			InputStream is = new StringBufferInputStream(signature);

			Values signatureValues = coder.decode(is);

			is.close();
			// The field whose field_name matches recType, ignoring case, names the record in
			// rec_ref. Null is returned when no field matches.
			Values [] fields = signatureValues.getValues("xml").getValuesArray("rec_fields");
			for(int j=0;j< fields.length;j++) {
				Values field = fields[j];
				if(field.getString("field_name").equalsIgnoreCase(recType)) {
					return field.getString("rec_ref");
				}
			}
	 		return null;
		} catch( FileNotFoundException e )
		{
			throw new ServiceException( "getRecordName() - No flow file found "+ flowPath );
		} catch (IOException e) {
			throw new ServiceException( "getRecordName() - IO Exception"+e.getMessage() );
		}

	}

	/**
	 * A separator is appended so that a base of "/a/b" does not admit "/a/bc/flow.xml"; both paths
	 * are made canonical first, so ".." segments are resolved before the comparison.
	 */
	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	public synchronized List parseXMLData(String filePath, String objName)
		throws Exception
	{
		try {
            FileInputStream file = new FileInputStream( new File( filePath ));
            XmlElement flow;
            try {
                XmlParser parse = new XmlParser( file );
                flow = parse.parse();
            } finally {
                file.close();
            }

			return getList( flow.getChildren(), objName );
		} catch( IOException e)
		{
			throw new ServiceException( "getRecordName() - IO Exception"+e.getMessage() );
		}
	}


    public static List getList(List list, String tag ) throws Exception
    {
        XmlElement element = null;

        for (Enumeration en = list.elements(); en.hasMoreElements();)		{
	        element = (XmlElement) en.nextElement();
	        // Elements without a close tag are skipped; the children of the first match are
	        // returned.
	        if( element.getCloseTag() == null ) continue;
        	if (element.getCloseTag().getName().toString().equals(tag))	return element.getChildren();
        }

        return null;
    }

	public static String getData(List list, String tag ) throws Exception
	{
		XmlElement element = null;

		for (Enumeration en = list.elements(); en.hasMoreElements();)		{
			element = (XmlElement) en.nextElement();
			if( element.getCloseTag() == null ) continue;

			// Returns the raw XML source of the first match, which is then decoded as a Values
			// tree.
			if (element.getCloseTag().getName().toString().compareTo(tag) == 0) {
				return element.getSource();
			}
		}

        return null;
  	}

	public static Values removeXmlTag(Values inputData)	{

		Values values = inputData;

		String key = "";
		// The declaration keys (@version, @standalone, @encoding) and the "JMIG_" keys at the head
		// of the tree are removed; the loop stops at the first other key, so with keys JMIG_a,
		// @version, @encoding, x it removes all three and stops, while with x, @version it
		// removes nothing. The tree is changed in place and returned.
		for (Enumeration en = values.keys(); en.hasMoreElements();) {
			key = (String)en.nextElement();
			if (key.equalsIgnoreCase("@version"))
				values.remove(key);
			else if (key.equalsIgnoreCase("@standalone"))
				values.remove(key);
			else if (key.equalsIgnoreCase("@encoding"))
				values.remove(key);

			else if (key.startsWith("JMIG_"))
				values.remove(key);
			else
				break;
		}

		return values;
	}





} // end of class
