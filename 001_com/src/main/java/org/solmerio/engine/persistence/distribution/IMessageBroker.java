package org.solmerio.engine.persistence.distribution;

/**
 * Sends messages on named channels to all listeners registered for the channel (in a distributed
 * setup on all nodes).
 */
public interface IMessageBroker {

	/** Sends the message to all listeners of the channel. */
	void sendMessage(String channel, String message);

	/** Registers a listener for the channel. */
	void registerListener(String channel, IMessageListener listener);
}
