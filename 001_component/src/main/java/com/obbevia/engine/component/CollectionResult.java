/*
 * Accumulates the evidence, files-scanned count, line count and a methods flag from one or more
 * collection passes in a mutable builder, then freezes them into an immutable result. The
 * builder's adders sum counts and union evidence, so repeated calls and fold merge values instead
 * of replacing them.
 */
package com.obbevia.engine.component;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.obbevia.api.data.evidence.Evidence;

import java.util.Collection;
import java.util.Set;

public class CollectionResult {
  public static class Builder {
    /**
     * A hash set, so evidence items that are equal to one already added collapse into a single
     * entry.
     */
    private Set<Evidence> evidence = Sets.newHashSet();
    private int filesScanned = 0;
    private boolean methodsSupported = false;
    /**
     * Stays null until withLineCount is first called, so callers can tell "not counted" apart from
     * a count of zero.
     */
    private Long lineCount = null;

    public Builder withEvidence(Evidence e) {
      this.evidence.add(e);
      return this;
    }
    public Builder withEvidence(Collection<Evidence> evidence) {
      this.evidence.addAll(evidence);
      return this;
    }
    public Builder withFilesScanned(int filesScanned) {
      this.filesScanned += filesScanned;
      return this;
    }
    public Builder withLineCount(long lineCount) {
      // The first call stores the value and later calls add to it, e.g. 100 then 40 gives 140.
      this.lineCount = this.lineCount == null ? lineCount : this.lineCount + lineCount;
      return this;
    }
    /**
     * Merges only files scanned and evidence; the folded result's line count and methods flag are
     * not carried over.
     */
    public Builder fold(CollectionResult result) {
      this.withFilesScanned(result.getFilesScanned());
      this.withEvidence(result.getEvidence());
      return this;
    }

    /**
     * Unlike the other adders this overwrites, so the last call wins.
     */
    public Builder withMethodsSupported(boolean methodsSupported) {
      this.methodsSupported = methodsSupported;
      return this;
    }

    public CollectionResult build() {
      return new CollectionResult(this);
    }
  }

  private final ImmutableSet<Evidence> evidence;
  private final int filesScanned;
  private final boolean methodsSupported;
  private final Long lineCount;

  private CollectionResult(Builder builder) {
    // Copied so that later calls on the same builder do not change a result that is already built.
    this.evidence = ImmutableSet.copyOf(builder.evidence);
    this.filesScanned = builder.filesScanned;
    this.methodsSupported = builder.methodsSupported;
    this.lineCount = builder.lineCount;
  }

  public ImmutableSet<Evidence> getEvidence() {
    return evidence;
  }

  public int getFilesScanned() {
    return filesScanned;
  }

  public boolean isMethodsSupported() {
    return methodsSupported;
  }

  public Long getLineCount() {
    return lineCount;
  }
}
