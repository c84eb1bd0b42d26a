// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// a version of the repository, written as the server protocol expects it.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/**
 * A version of the repository; {@link #toString()} gives its protocol form.
 */
public abstract class VersionSpec {
}
