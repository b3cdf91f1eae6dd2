/*
 * Holds one reference string for a matched library version, set in the constructor and never
 * changed.
 */
package com.obbevia.api.data.evidence;

/**
 * One matched version of a library.
 */
public class LibraryInstanceModel {
  private final String coordVersionHash;

  public LibraryInstanceModel(String coordVersionHash) {
    this.coordVersionHash = coordVersionHash;
  }

  public String getCoordVersionHash() {
    return coordVersionHash;
  }
}
