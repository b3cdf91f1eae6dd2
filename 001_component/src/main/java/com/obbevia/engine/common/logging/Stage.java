/*
 * Phases that tag an engine's log events, such as EVIDENCE_COLLECTION.
 */
package com.obbevia.engine.common.logging;

public enum Stage {
  ENGINE_CONFIGURATION,
  EVIDENCE_COLLECTION,
  LINE_COUNTING,
  SCM_STAGING,
  PULL_REQUEST_GENERATION
}
