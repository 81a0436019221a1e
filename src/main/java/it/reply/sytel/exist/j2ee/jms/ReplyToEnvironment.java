package it.reply.sytel.exist.j2ee.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Per-thread repository for ReplyTo data.
 * 
 */
public class ReplyToEnvironment {

	/**
	 * Each thread gets its own map on first access, so an entry saved by one thread is never
	 * visible to another.
	 */
	private static ThreadLocal replyToMap = new ThreadLocal() {
		protected Object initialValue() {
			return new HashMap();
		}
	};

	/**
	 * Saves a ReplyTo data in the repository.
	 * 
	 * @param key
	 * @param replyTo
	 */
	public static void save(String key, ReplyTo replyTo) {

		// if the original message did not set any ReplyTo destination,
		// just return
		if (replyTo.getDestination() == null) {
			// Nothing is stored here, so a later get() with this key returns null.
			return;
		}

		Map map = (Map) replyToMap.get();
		map.put(key, replyTo);

	}

	/**
	 * Reads a ReplyTo data from the incoming message and
	 * saves it in the repository.
	 * 
	 * @param key
	 * @param message
	 * @throws JMSException
	 */
	public static void save(String key, Message message) throws JMSException {
		ReplyTo replyTo= new ReplyTo(message);
		save(key, replyTo);
	}

	/**
	 * Gets a ReplyTo from the repository.
	 * 
	 * @param key
	 * @return a ReplyTo, or null if no data was found
	 */
	public static ReplyTo get(String key) {

		Map map = (Map) replyToMap.get();
		return (ReplyTo) map.get(key);

	}

	/**
	 * Removes a ReplyTo from the repository.
	 * 
	 * @param key
	 */
	public static void remove(String key) {
		// Entries stay in the thread's map until they are removed here, even if the thread is
		// reused for other work.
		Map map = (Map) replyToMap.get();
		map.remove(key);
	}
}
