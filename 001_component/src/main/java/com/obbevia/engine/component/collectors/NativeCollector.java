package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableSet;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.TrimStrategy;

import java.io.File;

/**
 * Contract for collecting components from native build systems.
 */
public interface NativeCollector {
  /**
   * @return The name of this collector
   */
  String getName();

  /**
   * @param projectPath The path to the project
   * @return True if the collector supports this path
   */
  boolean supports(String projectPath);

  /**
   * @param workingDir The path to the project
   *
   * @return True if the collector can run and will produce accurate/valid results
   * for the supported projects.
   */
  boolean systemIsReady(File workingDir);

  /**
   * Collects the components rooted at the given project root.
   *
   * @param projectRoot The path to the project
   * @return A set of evidence extracted from native build files
   * @throws CollectionException if the collection fails
   */
  ImmutableSet<Evidence> collect(String projectRoot) throws CollectionException;

  /**
   * @return A non-null trim strategy preferred for supported projects.
   */
  TrimStrategy getPreferredTrimStrategy();
}
