import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Holds the MQ connections of the package, one per enabled entry of the MQ settings.
 */
public final class MQManager
{
	/** The MQ settings: per connection name brokerURL, queue, MQRecordType and enabled. */
	static Values MQConfig = Util.config.getValues("MQ");

	private Hashtable mqConnections = null;

	/** Connection name to QueueConnection; null until the first connect. */
	public Hashtable getMQConnections()
	{
		return mqConnections;
	}

	/** Closes the connections mqManager had and opens a started one for each enabled entry. */
	static synchronized void reconnectMQ() throws JMSException
	{
		MQManager manager = MXIntegration.mqManager;
		if (manager.mqConnections != null)
		{
			for (Enumeration en = manager.mqConnections.elements(); en.hasMoreElements();)
				((QueueConnection) en.nextElement()).close();
		}
		Hashtable connections = new Hashtable();
		for (Enumeration en = MQConfig.keys(); en.hasMoreElements();)
		{
			String connName = (String) en.nextElement();
			if (!MQConnectionManager.isEnabled(connName))
				continue;
			String brokerURL = MQConfig.getValues(connName).getString("brokerURL");
			QueueConnection connection = new ActiveMQConnectionFactory(brokerURL).createQueueConnection();
			connection.start();
			connections.put(connName, connection);
		}
		manager.mqConnections = connections;
	}

	/** Sends text to the queue of connName; the session is returned uncommitted. */
	static QueueSession MQPut(String connName, QueueConnection connection, String text, boolean transacted) throws JMSException
	{
		QueueSession session = connection.createQueueSession(transacted, transacted ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
		QueueSender sender = session.createSender(session.createQueue(MQConfig.getValues(connName).getString("queue")));
		sender.send(session.createTextMessage(text));
		sender.close();
		return session;
	}
}
