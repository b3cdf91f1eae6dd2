/*
 * Joins an evidence, the version to move its library to, and a yes-or-no flag for whether that
 * move may break the build. All three are fixed at construction.
 */
package com.obbevia.util.config;

import com.obbevia.api.data.evidence.Evidence;

/**
 * Advice to update the library of an evidence to a version, and whether that may break the build.
 */
public class UpdateAdvice {
  /**
   * Each constant carries the word shown for it, Yes or No, which getText returns.
   */
  public enum BuildBreakingState {
    YES("Yes"),
    NO("No");

    private final String text;

    BuildBreakingState(String text) {
      this.text = text;
    }

    public String getText() {
      return text;
    }
  }

  private final Evidence evidence;
  private final String updateToVersion;
  private final BuildBreakingState buildBreakingState;

  public UpdateAdvice(Evidence evidence, String updateToVersion, BuildBreakingState buildBreakingState) {
    this.evidence = evidence;
    this.updateToVersion = updateToVersion;
    this.buildBreakingState = buildBreakingState;
  }

  public Evidence getEvidence() {
    return evidence;
  }

  public String getUpdateToVersion() {
    return updateToVersion;
  }

  public BuildBreakingState getBuildBreakingState() {
    return buildBreakingState;
  }
}
