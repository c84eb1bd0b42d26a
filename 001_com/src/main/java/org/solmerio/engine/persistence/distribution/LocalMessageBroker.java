package org.solmerio.engine.persistence.distribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Message broker within a single process. Messages are delivered synchronously in the sending
 * thread; an exception of one listener does not keep the others from receiving the message.
 */
public class LocalMessageBroker implements IMessageBroker {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Listeners by channel. */
	private final Map<String, List<IMessageListener>> listenersByChannel = new ConcurrentHashMap<>();

	@Override
	public void sendMessage(String channel, String message) {
		List<IMessageListener> listeners = listenersByChannel.get(channel);
		if (listeners == null) {
			// Messages on a channel without listeners are dropped.
			return;
		}
		// Iterates over a snapshot, so listeners registered during delivery miss this message.
		for (IMessageListener listener : listeners) {
			// Only RuntimeExceptions are caught; an Error stops delivery to the remaining
			// listeners.
			try {
				listener.receive(message);
			} catch (RuntimeException e) {
				LOGGER.error("Listener on channel " + channel + " failed for message " + message, e);
			}
		}
	}

	@Override
	public void registerListener(String channel, IMessageListener listener) {
		// Listeners on one channel are called in registration order, and registering the same
		// listener twice means two calls.
		listenersByChannel.computeIfAbsent(channel, name -> new CopyOnWriteArrayList<>()).add(listener);
	}
}
