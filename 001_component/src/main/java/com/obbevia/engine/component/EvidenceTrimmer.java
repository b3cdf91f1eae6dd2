/*
 * Caps the number of evidence paths on each evidence item at maxPaths, using nearest-path
 * selection whenever the collector's strategy is not NOOP.
 */
package com.obbevia.engine.component;

import com.obbevia.api.data.evidence.Evidence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.concurrent.Immutable;

@Immutable
public class EvidenceTrimmer {
  private static final NearestTrimmer NEAREST = new NearestTrimmer();

  private final int maxPaths;

  public EvidenceTrimmer(int maxPaths) {
    this.maxPaths = maxPaths;
  }

  public Collection<Evidence> trim(Collection<Evidence> evidence, TrimStrategy strategy) {
    // A cap below 1 or the NOOP strategy returns the input collection itself, untrimmed.
    if(maxPaths < 1 || TrimStrategy.NOOP == strategy) {
      return evidence;
    }
    List<Evidence> trimmed = new ArrayList<Evidence>(evidence.size());
    for (Evidence e : evidence) {
      trimmed.add(NEAREST.trim(e, maxPaths));
    }
    return trimmed;
  }
}
