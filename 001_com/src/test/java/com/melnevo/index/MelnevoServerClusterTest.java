package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.DistributionKubernetesConfiguration;

/** Two servers started as nodes of one cluster on the loopback address share locks and messages. */
class MelnevoServerClusterTest {

	@Test
	void nodesShareLocksAndMessages(@TempDir File firstStorage, @TempDir File secondStorage) throws Exception {
		DistributionConfiguration cluster = new DistributionConfiguration(
				DistributionConfiguration.EDistributionLayer.HAZELCAST, Arrays.asList("127.0.0.1"), "", false,
				new DistributionKubernetesConfiguration(false, "", "", "", ""));
		MelnevoServer first = new MelnevoServer(firstStorage, cluster);
		MelnevoServer second = new MelnevoServer(secondStorage, cluster);
		try {
			Lock lock = first.getLockProvider().obtainLock("shared");
			lock.lock();
			try {
				assertFalse(second.getLockProvider().obtainLock("shared").tryLock());
			} finally {
				lock.unlock();
			}

			List<String> received = new CopyOnWriteArrayList<>();
			second.getIndexLayer().getMessageBroker().registerListener("test-channel", received::add);
			first.getIndexLayer().getMessageBroker().sendMessage("test-channel", "hello");
			for (int i = 0; i < 100 && received.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(received.contains("hello"));
		} finally {
			first.stop();
			second.stop();
		}
	}
}
