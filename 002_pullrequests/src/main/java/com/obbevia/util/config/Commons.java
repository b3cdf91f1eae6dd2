package com.obbevia.util.config;

import com.obbevia.api.data.artifact.LibraryArtifactApiModel;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;

public final class Commons {

  /** The levels at which PR_ON opens a pull request. */
  public enum VulnLevels {
    NEVER,
    METHODS,
    HIGH,
    MEDIUM,
    LOW
  }

  public enum Severity {
    None,
    Low,
    Medium,
    High
  }

  /**
   * CVSS 7.0 and up is High, 4.0 up to 7.0 Medium, above 0 up to 4.0 Low; no score, or 0, is None.
   */
  public static Severity determineSeverity(LibraryArtifactApiModel artifact) {
    Double score = artifact.getCvssScore();
    if (score == null || score <= 0) {
      return Severity.None;
    } else if (score >= 7.0) {
      return Severity.High;
    } else if (score >= 4.0) {
      return Severity.Medium;
    }
    return Severity.Low;
  }

  /** A library is direct when one of its evidence paths has no library before it. */
  public static boolean isDirect(Evidence evidence) {
    for (EvidencePath path : evidence.getEvidencePaths()) {
      if (path.getDependencyPath().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private Commons() {
  }
}
