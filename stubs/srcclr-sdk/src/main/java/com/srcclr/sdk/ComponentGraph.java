// Stand-in for the component graph SDK's ComponentGraph, which cannot be had: a plain Jackson bean.
package com.srcclr.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a component graph: its coordinates, the build file that declares it, and the nodes
 * it depends on directly.
 */
public class ComponentGraph {
  private Coords coords;
  private String filename;
  private Long lineNumber;
  private List<ComponentGraph> directs = new ArrayList<>();

  public ComponentGraph() {
  }

  public ComponentGraph(Coords coords, String filename) {
    this.coords = coords;
    this.filename = filename;
  }

  public Coords getCoords() {
    return coords;
  }

  public void setCoords(Coords coords) {
    this.coords = coords;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public Long getLineNumber() {
    return lineNumber;
  }

  public void setLineNumber(Long lineNumber) {
    this.lineNumber = lineNumber;
  }

  public List<ComponentGraph> getDirects() {
    return directs;
  }

  public void setDirects(List<ComponentGraph> directs) {
    this.directs = directs;
  }
}
