package com.melnevo.index.commit_alert;

import java.io.Serializable;

/**
 * Interface for context information of a commit alert.
 */
public interface ICommitAlertContext extends Serializable {
}
