package com.obbevia.api.client;

import com.obbevia.api.data.generation.BuildSystemClientType;

import java.io.IOException;

/**
 * The ObbeVia API as the engines use it.
 */
public interface Client {
  /**
   * @return the version of the scan tool to use for this build system and graph generation.
   */
  String getGenerationVersion(BuildSystemClientType buildSystem, int generation) throws IOException;
}
