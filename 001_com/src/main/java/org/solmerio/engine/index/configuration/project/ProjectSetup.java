package org.solmerio.engine.index.configuration.project;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.run.progress.EAnalysisState;

/**
 * What the creation of a project set up for its analysis, as stored in the project's meta index:
 * the triggers by name, the triggers run after each analysed revision and the findings schema.
 */
public class ProjectSetup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The triggers by name. */
	private final Map<String, TriggerBuilder> triggers;

	/** Names of the trigger classes run after an analysed revision, by analysis state. */
	private final Map<EAnalysisState, Set<String>> postRevisionAnalysisTriggers = new EnumMap<>(
			EAnalysisState.class);

	/** The findings schema: descriptors by category and group. */
	private final Map<String, Map<String, FindingDescriptor>> findingsSchema = new LinkedHashMap<>();

	/** Constructor taking everything from the proxy the project was configured with. */
	public ProjectSetup(ProjectCreationProxy proxy) {
		// The map is copied, so triggers created on the proxy later are not seen here. The
		// builders themselves are shared.
		this.triggers = new LinkedHashMap<>(proxy.getTriggers());
		// Every state gets a set, even an empty one, so that getPostRevisionAnalysisTriggers never
		// wraps null.
		for (EAnalysisState state : EAnalysisState.values()) {
			postRevisionAnalysisTriggers.put(state, new LinkedHashSet<>(proxy.getPostRevisionAnalysisTriggers(state)));
		}
		// The copy is one level deep. The descriptors are shared with the proxy.
		proxy.getFindingsSchema()
				.forEach((category, groups) -> findingsSchema.put(category, new LinkedHashMap<>(groups)));
	}

	/** @see #triggers */
	public Map<String, TriggerBuilder> getTriggers() {
		return Collections.unmodifiableMap(triggers);
	}

	/** Returns the names of the trigger classes run after a revision was analysed in the given state. */
	public Set<String> getPostRevisionAnalysisTriggers(EAnalysisState state) {
		// Relies on the constructor having put a set for every state.
		return Collections.unmodifiableSet(postRevisionAnalysisTriggers.get(state));
	}

	/** @see #findingsSchema */
	public Map<String, Map<String, FindingDescriptor>> getFindingsSchema() {
		return Collections.unmodifiableMap(findingsSchema);
	}
}
