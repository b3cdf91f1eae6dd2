/*
 * Immutable record of one library found in a project, created through the nested Builder. The
 * scalar with-methods overwrite their field. withEvidencePath and withEvidencePaths append to a
 * list that keeps its insertion order. build copies that list into a Guava ImmutableList, so the
 * builder can go on adding paths without touching Evidence already built. equals and hashCode
 * cover all eight fields, including the order of the paths.
 */
package com.obbevia.api.data.evidence;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Immutable evidence of one library in a project, with every path along which it was found.
 */
public final class Evidence {
  public static class Builder {
    private String bytecodeHash;
    private Coordinates coordinates;
    private String evidenceId;
    private EvidenceType evidenceType;
    private LanguageType language;
    private String sha1;
    private String sha2;
    /**
     * Grows with every path call and is never cleared, so a reused builder carries its earlier
     * paths into each later build.
     */
    private final List<EvidencePath> evidencePaths = new ArrayList<>();

    public Builder withByteCodeHash(String bytecodeHash) {
      this.bytecodeHash = bytecodeHash;
      return this;
    }

    public Builder withCoordinates(Coordinates coordinates) {
      this.coordinates = coordinates;
      return this;
    }

    public Builder withEvidenceId(String evidenceId) {
      this.evidenceId = evidenceId;
      return this;
    }

    public Builder withEvidenceType(EvidenceType evidenceType) {
      this.evidenceType = evidenceType;
      return this;
    }

    public Builder withLanguageType(LanguageType language) {
      this.language = language;
      return this;
    }

    public Builder withSha1(String sha1) {
      this.sha1 = sha1;
      return this;
    }

    public Builder withSha2(String sha2) {
      this.sha2 = sha2;
      return this;
    }

    /** Adds one path to those given before. */
    public Builder withEvidencePath(EvidencePath evidencePath) {
      // Duplicates are kept; adding the same path twice yields two equal entries.
      this.evidencePaths.add(evidencePath);
      return this;
    }

    /** Adds these paths to those given before. */
    public Builder withEvidencePaths(List<EvidencePath> evidencePaths) {
      // Keeps the given list's order after the paths added before it; a null list throws
      // NullPointerException from addAll.
      this.evidencePaths.addAll(evidencePaths);
      return this;
    }

    public Evidence build() {
      return new Evidence(this);
    }
  }

  private final String bytecodeHash;
  private final Coordinates coordinates;
  private final String evidenceId;
  private final EvidenceType evidenceType;
  private final LanguageType language;
  private final String sha1;
  private final String sha2;
  private final List<EvidencePath> evidencePaths;

  private Evidence(Builder builder) {
    this.bytecodeHash = builder.bytecodeHash;
    this.coordinates = builder.coordinates;
    this.evidenceId = builder.evidenceId;
    this.evidenceType = builder.evidenceType;
    this.language = builder.language;
    this.sha1 = builder.sha1;
    this.sha2 = builder.sha2;
    // ImmutableList.copyOf rejects null elements, so a null path added earlier surfaces here as a
    // NullPointerException.
    this.evidencePaths = ImmutableList.copyOf(builder.evidencePaths);
  }

  public String getBytecodeHash() {
    return bytecodeHash;
  }

  public Coordinates getCoordinates() {
    return coordinates;
  }

  public String getEvidenceId() {
    return evidenceId;
  }

  public EvidenceType getEvidenceType() {
    return evidenceType;
  }

  public LanguageType getLanguage() {
    return language;
  }

  public String getSha1() {
    return sha1;
  }

  public String getSha2() {
    return sha2;
  }

  public List<EvidencePath> getEvidencePaths() {
    // The list is immutable, so callers that try to change it get UnsupportedOperationException.
    return evidencePaths;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Evidence that = (Evidence) o;
    // List equality depends on order: the same paths added in a different order make two Evidence
    // values unequal.
    return Objects.equals(bytecodeHash, that.bytecodeHash) && Objects.equals(coordinates, that.coordinates)
        && Objects.equals(evidenceId, that.evidenceId) && evidenceType == that.evidenceType
        && language == that.language && Objects.equals(sha1, that.sha1) && Objects.equals(sha2, that.sha2)
        && evidencePaths.equals(that.evidencePaths);
  }

  @Override
  public int hashCode() {
    return Objects.hash(bytecodeHash, coordinates, evidenceId, evidenceType, language, sha1, sha2, evidencePaths);
  }
}
