import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Debug;

public class ErrorHandler {
	/**
	 * Logs the message, and the exception when there is one; throws a ServiceException carrying the
	 * message when doThrow is true.
	 */
	public static void writeError(String message, Exception e, boolean doThrow) throws Exception {
		Debug.log(1, message);
		if (e != null)
			Debug.log(1, e.toString());
		if (doThrow)
			throw new ServiceException(message);
	}
}
