/*
 * Failure kinds carried by a CollectionException; the pip collector uses PACKAGE_MANAGER, IO and
 * UNKNOWN.
 */
package com.obbevia.api.data.evidence;

public enum CollectionErrorType {
  SYSTEM, PACKAGE_MANAGER, IO, UNKNOWN
}
