/*
 * Package ecosystems for Coordinates; the pip collector marks its components PYPI.
 */
package com.obbevia.api.data.evidence;

public enum CoordinateType {
  MAVEN, NPM, GEM, PYPI
}
