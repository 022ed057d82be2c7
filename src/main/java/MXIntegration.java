import com.wm.util.Debug;
import com.wm.util.Values;

/**
 * The package's start: the server calls startup once when it starts.
 */
public final class MXIntegration
{
	static MQManager mqManager = null;

	/** Creates mqManager and opens the enabled MQ connections. */
	public static final Values startup(Values pipeline)
	{
		try
		{
			mqManager = new MQManager();
			MQManager.reconnectMQ();
			pipeline.put("errorCode", "OK");
		} catch (Exception e)
		{
			pipeline.put("errorCode", "MXIntegration.startup() - " + e);
			Debug.log(1, pipeline.getString("errorCode"));
		}
		return pipeline;
	}
}
