import com.wm.util.Values;

import java.util.Vector;

/** The tests' map folder test.TestFlows, and a service that receives what B2B destinations send. */
public class TestFlows
{
	static volatile Values received;
	static final Vector exits = new Vector();

	public static Values ProcessDataOut(Values pipeline)
	{
		pipeline.put("serviceName", "Translate");
		return pipeline;
	}

	/** The translation service: the ER, else the IR, becomes the ER with TRANSLATED in its HEADER. */
	public static Values Translate(Values pipeline)
	{
		Values er = pipeline.getValues("ER") != null ? pipeline.getValues("ER") : pipeline.getValues("IR");
		er.getValues("PO").getValues("DATAAREA").getValues("HEADER").put("TRANSLATED", "yes");
		pipeline.put("ER", er);
		return pipeline;
	}

	public static Values HTTPExit(Values pipeline)
	{
		exits.add(pipeline.getString("bBefore"));
		return pipeline;
	}

	public static Values receive(Values pipeline)
	{
		received = pipeline;
		pipeline.put("errorCode", "OK");
		return pipeline;
	}
}
