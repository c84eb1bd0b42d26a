/*
 * Stores a dashboard descriptor as XML marked with version 9, then reads it back through fromXml
 * with CURRENT_VERSION and DashboardUtils.DASHBOARD_DESCRIPTOR, which migrates its widget JSON.
 * The result is compared as parsed JSON trees, so key order and spacing do not matter.
 */
package com.melnevo.index.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.migration.MelnevoVersionContainer;

import org.junit.jupiter.api.Test;

/** Tests the migration of stored dashboard descriptors to the current version. */
class EDashboardDescriptorVersionTest {

	/** A descriptor stored in version 9 is read with the widget parameters of the current version. */
	@Test
	void migratesStoredDescriptorToCurrentVersion() throws Exception {
		DashboardDescriptor descriptor = new DashboardDescriptor();
		descriptor.name = "Overview";
		descriptor.owner = "admin";
		// Widget parameters in their version 9 shape; each one is changed by the migration checked
		// below.
		descriptor.descriptorJSON = "{\"widgets\":[{\"widget-id\":\"findings-list\",\"Metric\":\"number-of-findings\","
				+ "\"Hide Findings Created Before\":5,\"Baseline\":1000,\"Additional Paths\":[{\"project\":\"p\"}],"
				+ "\"Color\":[\"RED\",\"YELLOW\"]},{\"widget-id\":\"trend\",\"Show Details\":true,"
				+ "\"Metrics Filter\":\"LOC, finding-count\",\"Title\":\"${project}\"}]}";
		String storedXml = MelnevoVersionContainer.toXml(descriptor,
				EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_9);

		DashboardDescriptor migrated = MelnevoVersionContainer.fromXml(storedXml, DashboardDescriptor.class,
				EDashboardDescriptorVersion.CURRENT_VERSION, DashboardUtils.DASHBOARD_DESCRIPTOR);

		ObjectMapper mapper = new ObjectMapper();
		// Expected mapping, for example: "number-of-findings" becomes "finding-count", "Hide
		// Findings Created Before" is dropped, Baseline 1000 becomes a timestamp object, paths
		// gain an empty "path", Color RED/YELLOW becomes Severity ERROR/WARNING, the comma string
		// "LOC, finding-count" becomes a list, and "${project}" becomes "${Parameters.project}".
		assertEquals(mapper.readTree("{\"widgets\":[{\"widget-id\":\"findings-list\",\"Metric\":\"finding-count\","
				+ "\"Baseline\":{\"type\":\"timestamp\",\"value\":1000},"
				+ "\"Additional Paths\":[{\"project\":\"p\",\"path\":\"\"}],\"Severity\":[\"ERROR\",\"WARNING\"]},"
				+ "{\"widget-id\":\"trend\",\"Show Trend Details\":true,\"Metrics Filter\":[\"LOC\",\"finding-count\"],"
				+ "\"Title\":\"${Parameters.project}\"}]}"), mapper.readTree(migrated.descriptorJSON));
		// Fields outside the JSON, such as the name, keep their values.
		assertEquals("Overview", migrated.name);
	}
}
