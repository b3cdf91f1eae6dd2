/*
 * Static helpers for collectors: one logs a command line, and two converter families flatten
 * dependency trees into Evidence. Each converter walks the direct dependencies of every graph
 * depth first and merges all occurrences of the same dependency into one Evidence. That Evidence
 * gets one path per place the dependency was found, each holding the chain of ancestor coordinates
 * from the top. Each root graph itself yields no evidence, only its descendants do. The SDK
 * ComponentGraph variant returns a list, and the DependencyGraph variant returns a set.
 */
package com.obbevia.engine.component;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.obbevia.api.data.evidence.BuildType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;
import com.obbevia.api.data.evidence.EvidenceType;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.engine.common.Component;
import com.obbevia.engine.common.DependencyGraph;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.srcclr.sdk.ComponentGraph;
import com.srcclr.sdk.Coords;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class Utils {

  /**
   * Used to log the package and arguments being run.
   */
  public static void logExecutable(String name, List<String> commands,
      Logger logger, LogStream logStream) {
    // Commands are joined with single spaces, so arguments that contain spaces are not quoted in
    // the message.
    String logMessage = String.format("Running %s with [%s]",
        name, Joiner.on(" ").join(commands));
    logger.info(logMessage);
    logStream.log("com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION, logMessage);
  }

  /** This will convert from the SDK to evidence */
  public static ImmutableList<Evidence> fromComponentGraphs(LanguageType languageType, Collection<ComponentGraph> graphs) {
    // Copies the collection into an array and delegates to the varargs overload.
    return fromComponentGraphs(languageType, graphs.toArray(new ComponentGraph[graphs.size()]));
  }

  /** This will convert from the SDK to evidence */
  public static ImmutableList<Evidence> fromComponentGraphs(
      LanguageType languageType, ComponentGraph... graphs) {

    // Shared across all graphs, so the same artifact reached from different graphs or parents ends
    // up as one Evidence with several paths.
    Map<String,Evidence.Builder> evidenceMap = Maps.newHashMap();
    for (ComponentGraph graph : graphs) {
      for (ComponentGraph c : graph.getDirects()) {
        buildEvidence(languageType, evidenceMap, c, Collections.<Coordinates>emptyList());
      }
    }

    ImmutableList.Builder<Evidence> builder = new ImmutableList.Builder<Evidence>();
    // Built from HashMap values, so the order of the returned list is unspecified.
    for (Evidence.Builder eb : evidenceMap.values()) {
      builder.add(eb.build());
    }

    return builder.build();
  }

  private static void buildEvidence(LanguageType languageType, Map<String,Evidence.Builder> map,
      ComponentGraph graph, List<Coordinates> coordPath) {

    // The key leaves out scope, so the same artifact in two scopes merges, and the scope recorded
    // is the one from the first visit.
    String key = coordsToKey(graph.getCoords());
    if(!map.containsKey(key)) {
      map.put(key, new Evidence.Builder()
          .withLanguageType(languageType)
          .withCoordinates(fromCoords(graph.getCoords()))
          .withEvidenceType(EvidenceType.COORDINATES)
      );
    }

    // Converted with intValue when present; a missing line number stays null rather than becoming
    // 0.
    Integer lineNumber = (graph.getLineNumber() != null) ? Integer.valueOf(graph.getLineNumber().intValue()) : null;
    // Every visit adds a path, e.g. C found under A and under B gets the two paths [A] and [B].
    map.get(key).withEvidencePath(
        new EvidencePath(graph.getFilename(), lineNumber, coordPath)
    );

    for (ComponentGraph c : graph.getDirects()) {
      // Each child gets a fresh copy so siblings never share one list; the current node is
      // appended last, so it is the child's nearest ancestor.
      List<Coordinates> path = Lists.newArrayList(coordPath);
      path.add(fromCoords(graph.getCoords()));
      buildEvidence(languageType, map, c, path);
    }
  }

  private static Coordinates fromCoords(Coords coords) {
    // The SDK build type is mapped by constant name, and BuildType.valueOf throws
    // IllegalArgumentException if no constant has that name.
    return new Coordinates.Builder()
        .withBuildType(BuildType.valueOf(coords.getBuildType().toString()))
        .withCoordinates(new String[]{coords.getCoordinate1(), coords.getCoordinate2()})
        .withScope(coords.getScope())
        .withVersion(coords.getVersion())
        .build();
  }

  /** This will convert dependency graphs to evidence */
  public static ImmutableSet<Evidence> fromDependencyGraph(
      LanguageType languageType, DependencyGraph... graphs) {

    Map<String,Evidence.Builder> evidenceMap = Maps.newHashMap();
    for (DependencyGraph graph : graphs) {
      for (Component c : graph.getDirects()) {
        buildEvidence(languageType, evidenceMap, c, Collections.<Coordinates>emptyList());
      }
    }

    ImmutableSet.Builder<Evidence> builder = new ImmutableSet.Builder<Evidence>();
    for (Evidence.Builder eb : evidenceMap.values()) {
      builder.add(eb.build());
    }

    return builder.build();
  }

  private static void buildEvidence(LanguageType languageType, Map<String,Evidence.Builder> map,
      Component component, List<Coordinates> coordPath) {

    // Keys on Coordinates.toString here, so merging depends on that string differing between
    // artifacts.
    String key = component.getCoordinates().toString();
    if(!map.containsKey(key)) {
      map.put(key, new Evidence.Builder()
          .withLanguageType(languageType)
          .withCoordinates(component.getCoordinates())
          .withEvidenceType(EvidenceType.COORDINATES)
      );
    }

    map.get(key).withEvidencePath(
        new EvidencePath(component.getFilename(), component.getLineNumber(), coordPath)
    );

    for (Component c : component.getDirects()) {
      List<Coordinates> path = Lists.newArrayList(coordPath);
      path.add(component.getCoordinates());
      buildEvidence(languageType, map, c, path);
    }
  }

  /**
   * Format example: build type X, coordinates g and a, and version 1.0 give X/g:a:1.0.
   */
  private static String coordsToKey(Coords coords) {
    return String.format("%s/%s:%s:%s",
        coords.getBuildType(),
        coords.getCoordinate1(),
        coords.getCoordinate2(),
        coords.getVersion());
  }

  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private Utils() {}
}
