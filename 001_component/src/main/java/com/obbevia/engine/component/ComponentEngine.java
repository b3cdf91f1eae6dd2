package com.obbevia.engine.component;

/**
 * Scans one project and returns its evidence.
 */
public interface ComponentEngine {
  String getName();

  CollectionResult collect() throws CollectionException;
}
