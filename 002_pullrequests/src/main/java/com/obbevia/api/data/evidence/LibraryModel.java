package com.obbevia.api.data.evidence;

import java.util.List;

/**
 * A library that a scan's evidence matched, with its matched instances.
 */
public class LibraryModel {
  private final String id;
  private final List<LibraryInstanceModel> instances;

  public LibraryModel(String id, List<LibraryInstanceModel> instances) {
    this.id = id;
    this.instances = instances;
  }

  public String getId() {
    return id;
  }

  public List<LibraryInstanceModel> getInstances() {
    return instances;
  }
}
