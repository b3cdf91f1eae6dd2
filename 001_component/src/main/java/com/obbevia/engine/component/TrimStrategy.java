package com.obbevia.engine.component;

/**
 * Chosen per collector. EvidenceTrimmer applies NearestTrimmer for NEAREST and passes evidence
 * through untouched for NOOP.
 */
public enum TrimStrategy {
  /**
   * No further trimming expected from collector
   */
  NOOP,
  /**
   * Nearest to root from the declaring module will suffice
   */
  NEAREST
}
