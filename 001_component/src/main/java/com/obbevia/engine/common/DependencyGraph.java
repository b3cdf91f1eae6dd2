/*
 * Roots of a dependency graph. The Builder takes them one by one in order and freezes them into an
 * immutable list; each root Component carries its own children below it.
 */
package com.obbevia.engine.common;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The direct dependencies of a project, each with its own dependencies below it.
 */
public final class DependencyGraph {
  public static class Builder {
    /**
     * Guava's list builder rejects null, so withDirect(null) throws NullPointerException.
     */
    private final ImmutableList.Builder<Component> directs = ImmutableList.builder();

    public Builder withDirect(Component direct) {
      this.directs.add(direct);
      return this;
    }

    public DependencyGraph build() {
      return new DependencyGraph(directs.build());
    }
  }

  private final List<Component> directs;

  private DependencyGraph(List<Component> directs) {
    this.directs = directs;
  }

  public List<Component> getDirects() {
    return directs;
  }
}
