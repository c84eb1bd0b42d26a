/*
 * Data holder that XStream fills from Jazz work item XML, with a nested class for each
 * sub-element. PaginatedList and History.Wrapper map the "workitem" element to lists of items, one
 * for a page of results and one for an item's history. Creation and modification times stay raw
 * strings until their getters parse them into epoch milliseconds. getAllCustomAttributes flattens
 * the extensions and several standard attributes into display name and value pairs.
 */
package com.melnevo.index.issues.rtc;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Represents a Jazz work item */
@SuppressWarnings({"unused", "CanBeFinal"})
/* package */ class WorkItem {

	/** Timestamps have the format uuuu-MM-dd'T'HH:mm:ss.SSSxxxx */
	public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(
			"uuuu-MM-dd'T'HH:mm:ss.SSSxxxx");

	static class State {
		public String name;

		public String group;
	}

	static class TeamArea {
		public String name;
	}

	static class ProjectArea {

		public String name;

	}

	// Read from an XML attribute rather than a child element.
	@XStreamAsAttribute
	public String href;

	public long id;

	public String summary;

	public String description;

	public State state;

	/** The user that created the item. */
	public User creator;

	/** The user that owns the item. The owner name is "unassigned" if no user is assigned to the item. */
	public User owner;

	// Parsed only on demand by getCreationTimestamp; a value that does not fit TIMESTAMP_FORMATTER
	// makes the getter throw.
	public String creationDate;

	public String modified;

	public ProjectArea projectArea;

	public TeamArea teamArea;

	/** These are the custom attributes */
	@XStreamImplicit
	public List<Extension> allExtensions;

	public NamedAttribute severity;

	public NamedAttribute priority;

	public NamedAttribute type;

	/** Contains a list of tags attached to a work item. */
	public String tags;

	/** List custom attributes and common standard attributes */
	public List<Extension> getAllCustomAttributes() {
		// A fresh list, so adding the standard attributes leaves allExtensions unchanged.
		List<Extension> customAttributes = new ArrayList<Extension>();
		if (allExtensions != null) {
			customAttributes.addAll(allExtensions);
		}
		// severity, priority and type are dereferenced, so each must be present; tags may be null
		// and then yields an Extension with a null value.
		customAttributes.add(new Extension("Severity", severity.name));
		customAttributes.add(new Extension("Priority", priority.name));
		customAttributes.add(new Extension("Type", type.name));
		customAttributes.add(new Extension("Tags", tags));
		// teamArea is optional and is added only when present.
		if(teamArea != null){
			customAttributes.add(new Extension("teamArea", teamArea.name));
		}
		return customAttributes;
	}

	private static long parseJazzDateTimeString(String dateTimeString) {
		ZonedDateTime dateTime = ZonedDateTime.parse(dateTimeString, TIMESTAMP_FORMATTER);
		// The zone offset in the string is applied, so equal instants give equal milliseconds
		// whatever their offset.
		return dateTime.toInstant().toEpochMilli();
	}

	public long getCreationTimestamp() {
		return parseJazzDateTimeString(creationDate);
	}

	public long getModificationTimestamp() {
		return parseJazzDateTimeString(modified);
	}

	// The implicit list collects each repeated child into workItem.
	@XStreamAlias("workitem")
	static class PaginatedList {

		@XStreamAsAttribute
		public String href;

		@XStreamImplicit
		public List<WorkItem> workItem;
	}

	static class Extension {
		public Extension(String displayName, String displayValue) {
			this.displayName = displayName;
			this.displayValue = displayValue;
		}

		public String displayName;
		public String displayValue;

		@Override
		public int hashCode() {
			// Uses both fields, matching equals, and Objects.hash accepts null values.
			return Objects.hash(displayName, displayValue);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Extension)) {
				return false;
			}
			Extension other = (Extension) obj;
			return Objects.equals(displayName, other.displayName) && Objects.equals(displayValue, other.displayValue);
		}
	}

	static class NamedAttribute {
		public String name;
	}

	static class User {
		private static final String UNASSIGNED = "unassigned";

		public String name;

		public boolean isUnassigned() {
			// Compares ignoring case, so "Unassigned" also matches; name must be non-null.
			return name.equalsIgnoreCase(UNASSIGNED);
		}
	}

	static class History {
		@XStreamImplicit
		public List<WorkItem> itemHistory;

		@XStreamAlias("workitem")
		static class Wrapper {
			public History workItem;
		}
	}
}
