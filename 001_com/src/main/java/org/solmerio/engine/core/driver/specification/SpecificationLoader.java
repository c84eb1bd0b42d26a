package org.solmerio.engine.core.driver.specification;

/**
 * Loads the processor classes that trigger specifications name, by the class loader of the bundle
 * that provides them.
 */
public class SpecificationLoader {

	/** The class loader that provides the processors. */
	private final ClassLoader classLoader;

	/** Constructor for processors provided by the class loader of this class. */
	public SpecificationLoader() {
		this(SpecificationLoader.class.getClassLoader());
	}

	/** Constructor. */
	public SpecificationLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/** Loads the processor class of the given name. */
	public Class<?> loadProcessorClass(String className) throws ClassNotFoundException {
		// With initialize=false the class is loaded but its static initializers do not run yet.
		return Class.forName(className, false, classLoader);
	}
}
