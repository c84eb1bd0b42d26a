package org.solmerio.engine.persistence.distribution;

/**
 * Listener for messages sent through an {@link IMessageBroker}.
 */
@FunctionalInterface
public interface IMessageListener {

	/** Called for each message received on the channel the listener is registered for. */
	void receive(String message);
}
