import com.wm.util.Values;

public final class MQConnectionManager
{
	/** True when the MQ settings have an entry for connName whose enabled is Yes. */
	static boolean isEnabled(String connName)
	{
		Values entry = MQManager.MQConfig.getValues(connName);
		return entry != null && "Yes".equalsIgnoreCase(entry.getString("enabled"));
	}
}
