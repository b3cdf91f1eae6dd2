// Stand-in for the component graph SDK's Coords, which cannot be had: a plain Jackson bean.
package com.srcclr.sdk;

/**
 * Coordinates of one node in a component graph. buildType names the build system, such as
 * "MAVEN" or "GRADLE".
 */
public class Coords {
  private String buildType;
  private String coordinate1;
  private String coordinate2;
  private String version;
  private String scope;

  public Coords() {
  }

  public Coords(String buildType, String coordinate1, String coordinate2, String version, String scope) {
    this.buildType = buildType;
    this.coordinate1 = coordinate1;
    this.coordinate2 = coordinate2;
    this.version = version;
    this.scope = scope;
  }

  public String getBuildType() {
    return buildType;
  }

  public void setBuildType(String buildType) {
    this.buildType = buildType;
  }

  public String getCoordinate1() {
    return coordinate1;
  }

  public void setCoordinate1(String coordinate1) {
    this.coordinate1 = coordinate1;
  }

  public String getCoordinate2() {
    return coordinate2;
  }

  public void setCoordinate2(String coordinate2) {
    this.coordinate2 = coordinate2;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }
}
