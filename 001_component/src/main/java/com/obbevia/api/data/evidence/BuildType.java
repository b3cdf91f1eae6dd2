/*
 * Build tool kinds that a Coordinates value carries beside its coordinate type.
 */
package com.obbevia.api.data.evidence;

public enum BuildType {
  UNKNOWN, MAVEN, GRADLE
}
