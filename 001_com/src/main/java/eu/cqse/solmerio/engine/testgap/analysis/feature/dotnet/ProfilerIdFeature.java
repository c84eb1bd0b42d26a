package eu.cqse.solmerio.engine.testgap.analysis.feature.dotnet;

import java.util.Objects;

/**
 * Identifies a .NET method as the profiler reports it: by assembly name and metadata token.
 */
public class ProfilerIdFeature {

	/** The assembly name. */
	private final String assemblyName;

	/** The method's metadata token. */
	private final String methodToken;

	/** Constructor. */
	public ProfilerIdFeature(String assemblyName, String methodToken) {
		this.assemblyName = assemblyName;
		this.methodToken = methodToken;
	}

	/** Returns the assembly name. */
	public String getAssemblyName() {
		return assemblyName;
	}

	/** Returns the method token. */
	public String getMethodToken() {
		return methodToken;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProfilerIdFeature)) {
			return false;
		}
		ProfilerIdFeature feature = (ProfilerIdFeature) other;
		// Assembly names compare case-insensitively, tokens exactly.
		return assemblyName.equalsIgnoreCase(feature.assemblyName) && methodToken.equals(feature.methodToken);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Lower-casing keeps the hash consistent with the case-insensitive equals.
		return Objects.hash(assemblyName.toLowerCase(), methodToken);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Example: "App:100663297".
		return assemblyName + ":" + methodToken;
	}
}
