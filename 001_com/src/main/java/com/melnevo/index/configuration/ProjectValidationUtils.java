/*
 * Validates analysis profiles, metric threshold configurations and connector setups by building a
 * throwaway project and letting project creation fail on any inconsistency. createDummyProject
 * wires a fresh in-memory IndexLayer with its own local message broker and cache provider and
 * saves the global schema into it. It then copies the external finding-group and metric
 * descriptions from the live global storage and runs ProjectCreator under the fixed name and ID
 * DUMMY_PROJECT_ID. The two validate methods turn trigger-compilation and configuration errors
 * into HTTP 400 responses that name the rejected configuration. Connector validation instead works
 * on an already stored project in a given index layer.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utilities for validating configurations before creating or updating projects.
 */
public class ProjectValidationUtils {

	/** The Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The ID to use for the dummy project for validation */
	public static final String DUMMY_PROJECT_ID = "test";

	/** Shared dummy profile */
	private static final AnalysisProfile DUMMY_ANALYSIS_PROFILE = new AnalysisProfile("test-profile",
			EnumSet.allOf(ELanguage.class), CollectionUtils.emptySet());

	/**
	 * Validates the given analysis profile, by creating a dummy project. Will
	 * throw an exception if the profile is not consistent.
	 */
	public static void validateAnalysisProfile(SpecificationLoader loader, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Optional.empty means no threshold configuration is set on the dummy project, so only the
		// profile is exercised. StorageException is not caught here and propagates unchanged to
		// the caller rather than becoming a 400.
		try {
			createDummyProject(loader, analysisProfile, Optional.empty(), globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			LOGGER.error(e);
			// The message becomes the response entity, so a client sees the profile name followed
			// by the underlying error text.
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST).entity(
					"Analysis profile '" + analysisProfile.getName() + "' is not consistent: " + e.getMessage())
					.build());
		}
	}

	/**
	 * Validates the given metric threshold configuration, by creating a dummy
	 * project. Will throw an exception if the configuration is not consistent.
	 */
	public static void validateMetricThresholdConfiguration(SpecificationLoader loader,
			MetricThresholdConfiguration metricThresholdConfiguration, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		try {
			// The shared dummy profile covers every ELanguage value, so the thresholds are checked
			// without a real profile narrowing the languages.
			createDummyProject(loader, DUMMY_ANALYSIS_PROFILE, Optional.of(metricThresholdConfiguration),
					globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			LOGGER.error(e);
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST).entity(
					"Metric threshold configuration '" + metricThresholdConfiguration.getName()
							+ "' is not consistent: " + e.getMessage())
					.build(), e);
		}
	}

	/**
	 * Creates and returns a dummy project based on the current global storage
	 * system.
	 */
	public static IndexLayer createDummyProject(SpecificationLoader loader, AnalysisProfile analysisProfile,
			Optional<MetricThresholdConfiguration> metricThresholdConfiguration,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Each call builds its own broker and cache provider, so the dummy layer shares no cached
		// state or messages with the live system. The returned layer belongs to the caller.
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer dummyIndexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The schema is saved before the copy below opens global indexes on this layer's global
		// storage.
		dummyIndexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		// Without this copy the in-memory store would lack the external finding groups and metrics
		// defined in the live system, so configurations that refer to them could not be checked.
		copyExternalFindingsAndMetricsToIndex(dummyIndexLayer, globalStorageSystem);
		createDummyProject(dummyIndexLayer, loader, analysisProfile, metricThresholdConfiguration);
		return dummyIndexLayer;
	}

	/**
	 * Copies external findings and metrics from the source storage system to the
	 * index
	 */
	private static void copyExternalFindingsAndMetricsToIndex(IndexLayer indexLayer,
			SchemaAwareStorageSystem sourceFolder) throws StorageException {

		// sourceFolder is the live global storage passed in by the caller, and targetStorage
		// belongs to the new in-memory layer.
		SchemaAwareStorageSystem targetStorage = indexLayer.openGlobalStorageSystem();

		ExternalFindingsGroupDescriptionIndex targetFindingsIndex = targetStorage
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

		ExternalFindingsGroupDescriptionIndex sourceFindingsIndex = sourceFolder
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

		// Finding-group descriptions are copied wholesale through copyContentFrom, while metrics
		// below are read out in full and put into the target.
		targetFindingsIndex.copyContentFrom(sourceFindingsIndex);

		ExternalMetricsDescriptionIndex targetMetricxIndex = targetStorage
				.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		ExternalMetricsDescriptionIndex sourceMetricsIndex = sourceFolder
				.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		targetMetricxIndex.putMetrics(sourceMetricsIndex.getAllMetrics());

	}

	/**
	 * Creates a dummy project in the given in-memory storage system.
	 */
	private static void createDummyProject(IndexLayer indexLayer, SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Name and ID are both DUMMY_PROJECT_ID, which is the ID getDummyProjectPartition later
		// opens.
		createDummyProjectUsingNameAndID(DUMMY_PROJECT_ID, DUMMY_PROJECT_ID, indexLayer, loader, analysisProfile,
				metricThresholdConfiguration);
	}

	/**
	 * Creates a dummy project in the given index layer with the given name and
	 * ID.
	 */
	public static void createDummyProjectUsingNameAndID(String name, String id, IndexLayer indexLayer,
			SpecificationLoader loader, AnalysisProfile analysisProfile,
			Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// This repeats the save done in createDummyProject on that path. It is still needed when a
		// public caller passes in an index layer of its own.
		indexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(name, id, null);
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		// The threshold configuration is only set when one is given. Otherwise the project keeps
		// whatever ProjectConfiguration holds by default.
		metricThresholdConfiguration.ifPresent(projectConfiguration::setMetricThresholdConfiguration);
		// An inconsistent profile or threshold configuration surfaces here as
		// TriggerCompilationException or ProjectConfigurationException, which the validate methods
		// convert into a 400.
		new ProjectCreator(indexLayer, loader, Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER).createProject(projectConfiguration);
	}

	/**
	 * Returns the project storage system for the dummy project.
	 */
	public static SchemaAwareStorageSystem getDummyProjectPartition(IndexLayer indexLayer) throws StorageException {
		// This only finds a project after createDummyProject has run on the same index layer.
		return indexLayer.openProjectStorageSystem(DUMMY_PROJECT_ID);
	}

	/**
	 * Validates that all connector configurations in the given project are
	 * valid.
	 */
	public static void validateConnectorsInProject(String projectName, IndexLayer indexLayer,
			ConfigurationInitializationContext initializationContext)
			throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectName,
				indexLayer);

		Set<String> identifiers = new HashSet<>();

		for (ConnectorConfiguration configuration : projectConfiguration.getConnectors()) {
			String identifier = configuration.getIdentifier();
			// Set.add returns false on a repeated identifier. For example, two connectors both
			// named "git" fail on the second one before it is loaded. Connectors with a null
			// identifier skip the check, so any number of them is allowed.
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
			}

			// Connectors are loaded and validated in list order, so the first invalid one ends the
			// method with its exception.
			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(configuration,
					initializationContext, projectName);
			ConnectorUtils.validateConnector(connectorDescriptor);
		}
	}
}
