/*
 * Adapts Hazelcast topics and CP-subsystem atomic longs to the engine's message-broker interface
 * and to named counters. Topic and counter proxies are fetched lazily by name and cached in
 * synchronized maps. Every cluster call, including the fetch, runs inside HazelcastRetryUtils'
 * retry loop, so retryable failures are retried with growing delays.
 */
package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;

/**
 * {@link IMessageBroker} implementation using a Hazelcast {@link ITopic}.
 */
public class HazelcastMessageBroker implements IMessageBroker {

	private final HazelcastInstance hazelcastInstance;

	/**
	 * computeIfAbsent on a synchronized map runs under the map's lock, so concurrent callers share
	 * one topic proxy per channel name.
	 */
	private final Map<String, ITopic<String>> topicsByName = Collections.synchronizedMap(new HashMap<>());

	private final Map<String, IAtomicLong> counters = Collections.synchronizedMap(new HashMap<>());

	public HazelcastMessageBroker(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	@Override
	public void sendMessage(String channel, String message) {
		HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> getOrCreateTopic(channel).publish(message));
	}

	@Override
	public void registerListener(String channel, IMessageListener listener) {
		// Adapter that unwraps the Hazelcast message payload and hands only the string to the
		// engine listener.
		MessageListener<String> messageListener = new MessageListener<String>() {
			@Override
			public void onMessage(Message<String> message) {
				listener.receive(message.getMessageObject());
			}
		};

		HazelcastRetryUtils.runHazelCastOperationWithRetry(
				() -> getOrCreateTopic(channel).addMessageListener(messageListener));
	}

	private ITopic<String> getOrCreateTopic(String name) {
		return topicsByName.computeIfAbsent(name, hazelcastInstance::getTopic);
	}

	public long getCounterValue(String name) {
		return HazelcastRetryUtils
				.runHazelCastOperationWithRetryAndResult(() -> getOrCreateCounter(name).get());
	}

	/**
	 * Returns the value before the increment: a fresh counter yields 0 and then holds 1.
	 */
	public long getAndIncrementCounterValue(String name) {
		return HazelcastRetryUtils
				.runHazelCastOperationWithRetryAndResult(() -> getOrCreateCounter(name).getAndIncrement());
	}

	public void resetCounterValue(String name) {
		HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> getOrCreateCounter(name).set(0));
	}

	private IAtomicLong getOrCreateCounter(String name) {
		// Counters are taken from the CP subsystem and cached by name the same way as topics.
		return counters.computeIfAbsent(name, hazelcastInstance.getCPSubsystem()::getAtomicLong);
	}
}
