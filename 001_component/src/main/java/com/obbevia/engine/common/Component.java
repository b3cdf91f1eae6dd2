/*
 * A node of a dependency graph, created through the nested Builder. The coordinates are fixed when
 * the builder is made and the filename is optional. Children are appended with withDirect in call
 * order, and build freezes them into an ImmutableList. Children must therefore be built before
 * their parent, so callers build graphs bottom-up, as the recursive pip and gem code does.
 */
package com.obbevia.engine.common;

import com.google.common.collect.ImmutableList;
import com.obbevia.api.data.evidence.Coordinates;

import java.util.List;

/**
 * A library in a dependency graph, with the file that declares it and the libraries it depends on
 * directly.
 */
public final class Component {
  public static class Builder {
    private final Coordinates coordinates;
    private String filename;
    /**
     * Guava's builder rejects null, so withDirect(null) throws NullPointerException at once.
     */
    private final ImmutableList.Builder<Component> directs = ImmutableList.builder();

    public Builder(Coordinates coordinates) {
      this.coordinates = coordinates;
    }

    public Builder withFilename(String filename) {
      this.filename = filename;
      return this;
    }

    public Builder withDirect(Component direct) {
      this.directs.add(direct);
      return this;
    }

    public Component build() {
      return new Component(this);
    }
  }

  private final Coordinates coordinates;
  private final String filename;
  private final Integer lineNumber;
  private final List<Component> directs;

  private Component(Builder builder) {
    this.coordinates = builder.coordinates;
    this.filename = builder.filename;
    // Nothing assigns a line number, so getLineNumber returns null for every Component.
    this.lineNumber = null;
    this.directs = builder.directs.build();
  }

  public Coordinates getCoordinates() {
    return coordinates;
  }

  public String getFilename() {
    return filename;
  }

  public Integer getLineNumber() {
    return lineNumber;
  }

  public List<Component> getDirects() {
    return directs;
  }
}
