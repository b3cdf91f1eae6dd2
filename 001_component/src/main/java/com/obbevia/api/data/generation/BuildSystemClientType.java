/*
 * Build systems that Client.getGenerationVersion can be asked about; MAVEN is the only one.
 */
package com.obbevia.api.data.generation;

public enum BuildSystemClientType {
  MAVEN
}
