/*
 * Kinds of evidence, with COORDINATES as the only kind declared.
 */
package com.obbevia.api.data.evidence;

public enum EvidenceType {
  COORDINATES
}
