/*
 * Immutable library coordinates, created through the nested Builder. Each with-method sets fields
 * and returns the same builder, so calls can be chained. build copies every field into a new
 * Coordinates, so later builder changes don't reach values already built. Fields that were never
 * set stay null. equals, hashCode and toString all cover the same seven fields, so values can key
 * hash-based sets.
 */
package com.obbevia.api.data.evidence;

import java.util.Objects;

/**
 * Immutable coordinates of a library: coordinate1 and coordinate2 are, for example, a Maven
 * groupId and artifactId, or an npm package name and nothing.
 */
public final class Coordinates {
  /**
   * A builder can be reused: calling build again after more setters yields a second, independent
   * value.
   */
  public static class Builder {
    private CoordinateType coordinateType;
    private BuildType buildType;
    private String coordinate1;
    private String coordinate2;
    private String version;
    private String platform;
    private String scope;

    public Builder withCoordinateType(CoordinateType coordinateType) {
      this.coordinateType = coordinateType;
      return this;
    }

    public Builder withBuildType(BuildType buildType) {
      this.buildType = buildType;
      return this;
    }

    /** Takes {coordinate1, coordinate2}. */
    public Builder withCoordinates(String[] coordinates) {
      // An array shorter than two throws ArrayIndexOutOfBoundsException here or on the next line,
      // and any elements past the second are ignored.
      this.coordinate1 = coordinates[0];
      this.coordinate2 = coordinates[1];
      return this;
    }

    /**
     * Sets coordinate1 only, so coordinate2 stays null unless withCoordinates set it earlier. The
     * pip and gem code build single-name coordinates this way.
     */
    public Builder withCoordinate1(String coordinate1) {
      this.coordinate1 = coordinate1;
      return this;
    }

    public Builder withVersion(String version) {
      this.version = version;
      return this;
    }

    public Builder withPlatform(String platform) {
      this.platform = platform;
      return this;
    }

    public Builder withScope(String scope) {
      this.scope = scope;
      return this;
    }

    public Coordinates build() {
      return new Coordinates(this);
    }
  }

  private final CoordinateType coordinateType;
  private final BuildType buildType;
  private final String coordinate1;
  private final String coordinate2;
  private final String version;
  private final String platform;
  private final String scope;

  /**
   * Copies the builder's fields one by one; strings and enums are immutable, so the result can't
   * change afterwards.
   */
  private Coordinates(Builder builder) {
    this.coordinateType = builder.coordinateType;
    this.buildType = builder.buildType;
    this.coordinate1 = builder.coordinate1;
    this.coordinate2 = builder.coordinate2;
    this.version = builder.version;
    this.platform = builder.platform;
    this.scope = builder.scope;
  }

  public CoordinateType getCoordinateType() {
    return coordinateType;
  }

  public String getCoordinate1() {
    return coordinate1;
  }

  public String getCoordinate2() {
    return coordinate2;
  }

  public String getVersion() {
    return version;
  }

  public String getPlatform() {
    return platform;
  }

  public String getScope() {
    return scope;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Coordinates that = (Coordinates) o;
    // null matches null field by field, so two builders that set nothing produce equal values.
    return coordinateType == that.coordinateType && buildType == that.buildType
        && Objects.equals(coordinate1, that.coordinate1) && Objects.equals(coordinate2, that.coordinate2)
        && Objects.equals(version, that.version) && Objects.equals(platform, that.platform)
        && Objects.equals(scope, that.scope);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal values always share a hash code.
    return Objects.hash(coordinateType, buildType, coordinate1, coordinate2, version, platform, scope);
  }

  @Override
  public String toString() {
    // buildType has no getter, so this and equals are the only places where it shows.
    return "Coordinates{coordinateType=" + coordinateType + ", buildType=" + buildType
        + ", coordinate1=" + coordinate1 + ", coordinate2=" + coordinate2 + ", version=" + version
        + ", platform=" + platform + ", scope=" + scope + '}';
  }
}
