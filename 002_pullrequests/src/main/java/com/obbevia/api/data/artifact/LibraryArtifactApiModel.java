package com.obbevia.api.data.artifact;

/**
 * A vulnerability of a library, with its CVSS score (null when unscored).
 */
public class LibraryArtifactApiModel {
  private final Double cvssScore;

  public LibraryArtifactApiModel(Double cvssScore) {
    this.cvssScore = cvssScore;
  }

  public Double getCvssScore() {
    return cvssScore;
  }
}
