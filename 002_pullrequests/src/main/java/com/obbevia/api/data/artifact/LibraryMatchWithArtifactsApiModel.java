/*
 * Holds an evidence, the library it matched and that library's vulnerability artifacts, all set
 * once by the constructor. The getters return the stored references, so the set is the same object
 * the caller passed in.
 */
package com.obbevia.api.data.artifact;

import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LibraryModel;

import java.util.Set;

/**
 * The library that an evidence matched, with the library's vulnerabilities.
 */
public class LibraryMatchWithArtifactsApiModel {
  private final Evidence evidence;
  private final LibraryModel component;
  /**
   * Each artifact carries its own CVSS score, which may be null.
   */
  private final Set<LibraryArtifactApiModel> artifacts;

  public LibraryMatchWithArtifactsApiModel(Evidence evidence, LibraryModel component, Set<LibraryArtifactApiModel> artifacts) {
    this.evidence = evidence;
    this.component = component;
    this.artifacts = artifacts;
  }

  public Evidence getEvidence() {
    return evidence;
  }

  public LibraryModel getComponent() {
    return component;
  }

  public Set<LibraryArtifactApiModel> getArtifacts() {
    return artifacts;
  }
}
