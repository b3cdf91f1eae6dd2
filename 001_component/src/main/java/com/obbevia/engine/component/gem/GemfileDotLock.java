package com.obbevia.engine.component.gem;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.engine.common.Component;
import com.obbevia.engine.common.DependencyGraph;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The content of a Gemfile.lock: the locked gems of every source, each with the gems it depends
 * on, and the gems that the Gemfile asks for.
 */
public class GemfileDotLock {
  private static final String FILENAME = "Gemfile.lock";

  static class Spec {
    private final String name;
    private final String version;
    private final String platform;
    private final List<String> dependencies;

    Spec(String name, String version, String platform, List<String> dependencies) {
      this.name = name;
      this.version = version;
      this.platform = platform;
      this.dependencies = dependencies;
    }
  }

  private final Map<String, Spec> specs;
  private final List<String> dependencies;

  GemfileDotLock(Map<String, Spec> specs, List<String> dependencies) {
    this.specs = ImmutableMap.copyOf(specs);
    this.dependencies = ImmutableList.copyOf(dependencies);
  }

  /**
   * One direct per DEPENDENCIES entry, and below each gem the gems its spec names, all resolved to
   * their locked versions. A name without a spec is left out, and so is a gem already on the path
   * from the direct, which would otherwise recurse forever.
   */
  public DependencyGraph graph() {
    DependencyGraph.Builder builder = new DependencyGraph.Builder();
    for (String name : dependencies) {
      Spec spec = specs.get(name);
      if (spec != null) {
        builder.withDirect(component(spec, new HashSet<String>()));
      }
    }
    return builder.build();
  }

  private Component component(Spec spec, Set<String> path) {
    path.add(spec.name);
    Component.Builder builder = new Component.Builder(new Coordinates.Builder()
        .withCoordinateType(CoordinateType.GEM)
        .withCoordinate1(spec.name)
        .withVersion(spec.version)
        .withPlatform(spec.platform)
        .build()).withFilename(FILENAME);
    for (String name : spec.dependencies) {
      Spec child = specs.get(name);
      if (child != null && !path.contains(name)) {
        builder.withDirect(component(child, path));
      }
    }
    path.remove(spec.name);
    return builder.build();
  }
}
