/*
 * Validates and routes inbound Maximo messages and names the service for outbound ones.
 * parseRoutingParams drives the inbound path: Router.getDataIn, then validateTransactionIn decides
 * to process, skip or fail, and getRoutingParams reads SENDER, DESTINATION, INTERFACE, ORGID and
 * SITEID from the "mxdata"/"ER" tree into the same Values. Errors travel in the "errorCode" key,
 * and any value other than "OK" is turned into an error reply. getServiceNameOut does the outbound
 * lookup on the "IR" record and derives a service name with an "Out" suffix.
 */
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.net.HttpHeader;
import com.wm.util.Debug;
import com.wm.util.Values;

import java.net.HttpURLConnection;
import java.util.Enumeration;

/**
 * Holds only static methods and constants; every method reads and writes the caller's Values in
 * place and returns that same object.
 */
public final class MXAdapter
{
  /**
   * Returns the request with routing keys added, or with "returnCode" ERROR, a "retNode" holding
   * the error text and, where available, an HTTP 500 response header.
   */
  public static final Values parseRoutingParams(Values request)
{
    // Add Maximo-specific routing parameters to this node.
    // Any error left in "errorCode" is reported by the finally block.
    Values newParms = request ;
    String errorMsg = null ;
    Debug.log(5, "parseRoutingParams for MXAdapter started ");
    try
    {
        // get the incoming data
        newParms = Router.getDataIn(newParms) ;
        // Router.getDataIn must leave "errorCode" as "OK" for processing to continue; any other
        // value goes straight to the finally block's error handling.
        if (newParms.getString("errorCode").equals("OK"))
        {
          newParms = MXAdapter.validateTransactionIn(newParms) ;
          Values retNode = new Values() ;
          // SKIP_TRANSACTION still counts as success, so the caller gets a "retNode" with
          // errorCode "OK" and no routing keys.
          if (newParms.getString("returnCode").equals("SKIP_TRANSACTION")) // either GL or Reservation interface table inbound
          {
              retNode.put("errorCode", "OK");
              newParms.put("retNode", retNode);
              return newParms ;
          }
          else if (newParms.getString("returnCode").equals("ERROR")) 
          {
              // error in validateTransactionIn()
              return newParms;
          }
          else // normal processing
          {
              // get the service name
              newParms = MXAdapter.getRoutingParams(newParms) ;
              // Get and populate the sender
              String sender = newParms.getString("SENDER") ;  
              // A missing SENDER, INTERFACE or DESTINATION throws, and the catch below replaces
              // "errorCode" with the exception text, overwriting any message getRoutingParams had
              // stored.
              if (sender == null)
              {
                  errorMsg = "parseRoutingParams()  - no SENDER name found " ;
                  throw new ServiceException(errorMsg);
              }  
              newParms.put("SENDER", sender) ;
              
              // Get and populate the recordtype name
              String recordType = MXAdapter.msgType;
              // RECORDTYPE is always the constant "MAXIMO", whatever the message contains.
              newParms.put("RECORDTYPE", recordType)  ;
              
              // populate the service name
              String serviceName = newParms.getString("serviceName") ;
              newParms.put("serviceName", serviceName) ;
              
              // Get and populate the transaction type
              String transType = newParms.getString("INTERFACE") ;  
              if (transType == null)
              {
                  errorMsg = "parseRoutingParams()  - no INTERFACE name found " ;
                  throw new ServiceException(errorMsg);
              }
              newParms.put("transtype", transType) ;
              
              // Get and populate the destination name
              String destName  = newParms.getString("DESTINATION") ;  
              if (destName == null)
              {
                  errorMsg = "parseRoutingParams()  - no DESTINATION name found " ;
                  throw new ServiceException(errorMsg);
              }
              newParms.put("DESTINATION", destName);
              // Get and populate the ORGID
              String orgId = newParms.getString("ORGID") ;  
              newParms.put("ORGID", orgId);
              // Get and populate the SITEID
              String siteId = newParms.getString("SITEID") ;  
              newParms.put("SITEID", siteId);
              
              // Both branches return, and the finally block still checks "errorCode" afterwards,
              // so an error stored by getRoutingParams reaches the caller as an ERROR reply.
              if (newParms.getString("errorCode").equals("OK"))
              {
                  return newParms ;
              }
              else
              {
                  return newParms;
              }
          }
        }
        else
        {
          return newParms;
        }
    }
    catch (Exception e)
    {
      // Catches ServiceException from validateTransactionIn (no "mxdata" or no "ER") as well as
      // the missing-field checks above.
      e.printStackTrace();
      newParms.put("errorCode", "Exception caught in parseRoutingParams() for MXAdapter: " + e.toString());
    }
    finally
    {
      // Runs after every return in the try. Because the returned reference is this same object,
      // the keys added here appear in the result the caller already has.
      if (!newParms.getString("errorCode").equals("OK"))
      {
        errorMsg = newParms.getString("errorCode") ;
        Debug.log(5, errorMsg);
        newParms.put("returnCode", "ERROR") ;
        Values retNode = new Values() ;
        retNode.put("errorCode", errorMsg);
        newParms.put("retNode", retNode);
        try
        {
            // Outside an HTTP invocation the header can be null, and then only the Values carry
            // the error. Failures here are logged and ignored so the error reply still goes back.
            HttpHeader header = Service.getHttpResponseHeader(newParms) ;
            if (header != null)
            {
                header.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                header.setResponseMessage(errorMsg);
            }
        }
        catch (Exception e)
        {
            Debug.log(5,"Could not get Http Response Header");
        }
      }
    }
    // Reached only when the catch block ran, since every path through the try returns.
    return newParms ; 
}
  /**
   * On failure, sets "errorCode" and returns early, leaving "serviceName" empty. It never sets
   * "errorCode" to "OK" itself.
   */
  public static Values getRoutingParams(Values data)  throws Exception
{   
    String errorMsg = null ;
    // Cleared first so that any early return leaves an empty service name and not a stale one.
    data.put("serviceName", "");
    Values mxLevel = data.getValues("mxdata") ;
    if (mxLevel == null)
    {
        errorMsg = "getRoutingParams() - Can't get MAXIMO data" ;
        data.put("errorCode", errorMsg);
        System.out.println(errorMsg);
        Debug.log(5, errorMsg);
        return data ;
    }
    Values mxLevel2 = mxLevel.getValues("ER") ;
    if (mxLevel2 == null) // toplevel record not found - treat it as an error, cannot process any further
    {   
        errorMsg = "getRoutingParams()" + "for MXAdapter: no ER record " + mxLevel ;
        System.out.println(errorMsg);
        Debug.log(5, errorMsg);
        data.put("errorCode", errorMsg);
        return data;
    }
    
    // the first key not starting with "@" is the top level tag
    String topLevelTag = null ;
    // Keys beginning with "@" are skipped, and the first other key in the enumeration order of
    // Values is taken as the top-level record tag.
    Enumeration tags = mxLevel2.keys();
    while (tags.hasMoreElements())
    {
        String tmpKey = (String) tags.nextElement() ;
        if (tmpKey.startsWith("@"))
        {
           continue ;
        }
        else
        {
            topLevelTag = tmpKey ;
            break;
        }
   }
    if (topLevelTag == null)
    {
        errorMsg = "getRoutingParams() for MXAdapter() - No top level found" + mxLevel; 
        System.out.println(errorMsg);
        data.put("errorCode", errorMsg);
        return data;
    }
    
    Values topRecord = mxLevel2.getValues(topLevelTag) ;
    Values controlArea = topRecord.getValues("CONTROLAREA") ;
    if (controlArea == null)
    {
      // With no CONTROLAREA under the top record, the first entry of the "DATAKEY" array under
      // "mxdata" is used instead.
      controlArea = mxLevel.getValuesArray("DATAKEY")[0] ;
      if (controlArea == null)
      {
        errorMsg = "getRoutingParams() for MXAdapter() - Control area is null" + mxLevel; 
        System.out.println(errorMsg);
        data.put("errorCode", errorMsg);
        return data;
      }
    }
  
    String senderStr = controlArea.getString("SENDER") ;
    if (senderStr == null)
    {
        errorMsg = "getRoutingParams()"+ "for MXAdapter - no sender found " + mxLevel ;
        System.out.println(errorMsg);
        Debug.log(5, errorMsg);
        data.put("errorCode", errorMsg);
        return data;
    }
    data.put("SENDER", senderStr);
    
    String destStr = controlArea.getString("DESTINATION") ;
    if (destStr == null)
    {
        errorMsg = "getRoutingParams()"+ "for MXAdapter - no destination found " + mxLevel ;
        System.out.println(errorMsg);
        Debug.log(5, errorMsg);
        data.put("errorCode", errorMsg);
        return data;
    }
    data.put("DESTINATION", destStr);
    
    String interfaceStr = controlArea.getString("INTERFACE") ;
    if (interfaceStr == null)
    {
        errorMsg = "getRoutingParams() for MXAdapter no interfaceName found in cntl area " + controlArea ;
        System.out.println(errorMsg);
        Debug.log(5, errorMsg);
        data.put("errorCode", errorMsg);
        return data;
    }
    data.put("INTERFACE", interfaceStr);
    Values dataArea = topRecord.getValues("DATAAREA") ;
    Values hdrData = dataArea.getValues("HEADER") ;
    if (hdrData == null)
    {
        // The header fallback is the second "DATAKEY" entry, matching the control-area fallback
        // that uses the first.
        hdrData = mxLevel.getValuesArray("DATAKEY")[1] ;
        if (hdrData == null)
        {
            errorMsg = "getRoutingParams() for MXAdapter() - Data area is null" + mxLevel; 
            System.out.println(errorMsg);
            data.put("errorCode", errorMsg);
            return data;
        }    
    }
    // ORGID and SITEID are stored even when null; nothing here checks them.
    String orgid  = hdrData.getString("ORGID");
    data.put("ORGID", orgid);
    String siteid = hdrData.getString("SITEID"); 
    data.put("SITEID", siteid);
    // The inbound service name is the interface name plus "In", so INTERFACE "PO" gives "POIn".
    data.put("serviceName",interfaceStr + "In");
    return data ;
}
/**
* This method is specific for Maximo, it sets returnCode to PROCESS_TRANSACTION,
* SKIP_TRANSACTION or ERROR prior to processing the incoming transaction
*
*/     
public static Values validateTransactionIn(Values data) throws Exception
{
    String errorMsg = null ;
    Values mxLevel  = null ;
    Values mxLevel2 = null ;
 
    // PROCESS_TRANSACTION is the default; only the branches below change it to ERROR or
    // SKIP_TRANSACTION.
    String returnCode = "PROCESS_TRANSACTION";
    data.put("returnCode", returnCode);
    mxLevel = data.getValues("mxdata") ;
    if (mxLevel == null)
    {
        errorMsg = "Can't get MAXIMO data" ;
        // Thrown rather than stored in "errorCode", unlike the later error paths;
        // parseRoutingParams catches it.
        throw new ServiceException(errorMsg);
    }
    mxLevel2 = mxLevel.getValues("ER") ;
    if (mxLevel2 == null)
    {
        errorMsg = "getServiceNameIn() " +
                  " - no ER record "+ mxLevel;
        throw new ServiceException(errorMsg);
    }
    
    // drop the "@" keys preceding the top level tag
    String topLevelTag = null ;
    Enumeration tags = mxLevel2.keys();
    while (tags.hasMoreElements())
    {
        String tmpKey = (String) tags.nextElement() ;
        if (tmpKey.startsWith("@"))
        {
           // Removes the "@" entries in front of the top-level tag from the ER record itself, so
           // the caller's data changes.
           mxLevel2.remove(tmpKey);
           continue ;
        }
        else
        {
            topLevelTag = tmpKey ;
            break;
        }
    }
    Values topRecord = mxLevel2.getValues(topLevelTag) ;
    Values controlArea = topRecord.getValues("CONTROLAREA") ;
    if (controlArea == null)
    {
        controlArea = mxLevel.getValuesArray("DATAKEY")[0] ;
        if (controlArea == null)
        {
            errorMsg = "validateTransactionIn() for MXAdapter() - Control area is null" + mxLevel; 
            System.out.println(errorMsg);
            data.put("errorCode", errorMsg);
            returnCode = "ERROR" ;
            data.put("returnCode", returnCode);
            return data;        
        }
    }
    String interfaceTable = controlArea.getString("INTERFACE_TABLE");
    String destination = controlArea.getString("DESTINATION");
    // The destination named in the control area must have an entry in MXOut.config, which also
    // supplies its "type".
    Values destValue = MXOut.config.getValues(destination);
    if (destValue == null)
    {
       errorMsg = "No Destination defined for " + destination + " in B2B Server Destination Administration";
       System.out.println(errorMsg);
       data.put("errorCode", errorMsg);
       returnCode = "ERROR" ;
       data.put("returnCode", returnCode);
       return data;  
    }
    else // check if it is of type MAXIMO
    {
        String adapterType = destValue.getString("type") ;
        // Only destinations of type MAXIMO are checked for skipped tables; every other type keeps
        // PROCESS_TRANSACTION.
        if (adapterType.equals("MAXIMO"))
        {
            if (interfaceTable == null)
            {
                // A MAXIMO destination with no INTERFACE_TABLE is processed normally.
                return data;
            }
            // Messages from the GL and reservation interface tables are marked SKIP_TRANSACTION
            // and are not routed.
            if (interfaceTable.equals("MOUT_GL_INTERFACE") || interfaceTable.equals("MOUT_RSV_INTERFACE")) // update tables skip
            {
                  data.put("returnCode", "SKIP_TRANSACTION");
                  return data ;
            }
           else
            return data;       
        }
        else
           return data;      
    }
}
/**
 * Sets "serviceName" for an outbound "IR" message, or sets "errorCode" and leaves the name empty.
 */
public static Values getServiceNameOut(Values data)
{
    String errorMsg = null ;
    data.put("serviceName", "");
    Values mxLevel = data.getValues("mxdata") ;
    if (mxLevel == null)
    {
        errorMsg = "Can't get MAXIMO data" ;
        data.put("errorCode", errorMsg);
        Debug.log(5, errorMsg);
        return data ;
    }
    Values mxLevel2 = mxLevel.getValues("IR") ;
    if (mxLevel2 == null)
    {
        errorMsg = "getServiceName() " + 
                  "no IR record "+ mxLevel;
        System.out.println(errorMsg);
        Debug.log(5, errorMsg);
        data.put("errorCode", errorMsg);
        return data;
    }
    
    // Unlike the inbound methods, takes the first key as it stands, without skipping "@" keys.
    String topLevelTag = (String) mxLevel2.keys().nextElement();
    Values topRecord = mxLevel2.getValues(topLevelTag) ;
    Values controlArea = topRecord.getValues("CONTROLAREA") ;
    String interfaceName = controlArea.getString("INTERFACE");
    if (interfaceName == null)
    {
        errorMsg = "getServiceName() " + 
                  "no Interface name "+ mxLevel2;
        System.out.println(errorMsg);
        Debug.log(5, errorMsg);
        data.put("errorCode", errorMsg);
        return data;
    }
    // The outbound name is the interface name plus "Out". A GL interface table adds "_GL", so
    // INTERFACE "GL" with table MOUT_GL_INTERFACE gives "GLOut_GL".
    String serviceName = interfaceName + "Out";
    String interfaceTable = controlArea.getString("INTERFACE_TABLE");
    // Calling equals on the constant makes a missing INTERFACE_TABLE simply fail the match.
    if ("MOUT_GL_INTERFACE".equals(interfaceTable))
       serviceName = serviceName + "_GL";
    data.put("serviceName", serviceName);
    return data;
}

  static MXAdapter _newInstance()
  {
      return new MXAdapter();
  }

  static MXAdapter _cast(Object o)
  {
      return (MXAdapter) o;
  }
  
  static final MXAdapter _instance = new MXAdapter();
  /**
   * Written to RECORDTYPE by parseRoutingParams for every routed inbound message.
   */
  static final String msgType = "MAXIMO";
}
