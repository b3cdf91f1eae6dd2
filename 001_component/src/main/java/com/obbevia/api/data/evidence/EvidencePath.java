package com.obbevia.api.data.evidence;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Where a library was found: the build file, its line if known, and the coordinates leading to it
 * from a direct dependency (empty for a direct one).
 */
public final class EvidencePath {
  private final String filePath;
  private final Integer lineNumber;
  private final List<Coordinates> dependencyPath;

  public EvidencePath(String filePath, Integer lineNumber, List<Coordinates> dependencyPath) {
    this.filePath = filePath;
    this.lineNumber = lineNumber;
    this.dependencyPath = ImmutableList.copyOf(dependencyPath);
  }

  public String getFilePath() {
    return filePath;
  }

  public Integer getLineNumber() {
    return lineNumber;
  }

  public List<Coordinates> getDependencyPath() {
    return dependencyPath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    EvidencePath that = (EvidencePath) o;
    return Objects.equals(filePath, that.filePath) && Objects.equals(lineNumber, that.lineNumber)
        && dependencyPath.equals(that.dependencyPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(filePath, lineNumber, dependencyPath);
  }
}
