/*
 * Configures and validates a NativeLocalEngine for a local project directory. Callers set fields
 * through the fluent with* methods and then call build. Build checks that the path is a readable
 * directory, keeps only those of the five package-manager collectors that report support for the
 * path, and asks each of them whether the system is ready before creating the engine.
 * Configuration failures surface as CollectionException with a SYSTEM or PACKAGE_MANAGER error
 * type. The builder is mutable and marked not thread safe, so one instance should be configured
 * and built from a single thread.
 */
package com.obbevia.engine.component;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.obbevia.api.data.evidence.BuildType;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.NoopLogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.collectors.GemNativeCollector;
import com.obbevia.engine.component.collectors.GradleNativeCollector;
import com.obbevia.engine.component.collectors.MavenNativeCollector;
import com.obbevia.engine.component.collectors.NPMNativeCollector;
import com.obbevia.engine.component.collectors.NativeCollector;
import com.obbevia.engine.component.collectors.PIPNativeCollector;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class ComponentEngineBuilder {
  //Flags which can be set via withAttributes(Map)
  public static final String COMPILE_FIRST = "COMPILE_FIRST";
  public static final String INSTALL_FIRST = "INSTALL_FIRST";
  public static final String FORCE_BUNDLE_INSTALL = "FORCE_BUNDLE_INSTALL";
  public static final String CUSTOM_MAVEN_COMMAND = "CUSTOM_MAVEN_COMMAND";
  public static final String CUSTOM_MAVEN_EXEC = "CUSTOM_MAVEN_EXEC";
  public static final String CLONE_DEPTH = "CLONE_DEPTH";
  public static final String PIP_REQUIREMENTS_FILE = "PIP_REQUIREMENTS_FILE";
  public static final String SYSTEM_SITE_PACKAGES = "SYSTEM_SITE_PACKAGES";

  private static final Logger LOGGER = LoggerFactory.getLogger(ComponentEngineBuilder.class.getName());

  /**
   * Default cap on evidence paths kept per evidence item when a collector asks for trimming;
   * EvidenceTrimmer treats values below 1 as no trimming.
   */
  private static final int DEFAULT_MAX_PATHS = 5;

  /**
   * Defaults to a no-op stream so build can log even when no stream was supplied.
   */
  LogStream logStream = new NoopLogStream();
  ImmutableList<LanguageType> languageTypes = ImmutableList.of();
  BuildType buildType = BuildType.UNKNOWN;

  /**
   * Has no default; build passes it to new File, which throws NullPointerException if it was never
   * set.
   */
  String projectPath;
  ImmutableMap<String, Object> attributes = ImmutableMap.of();

  int maxPaths = DEFAULT_MAX_PATHS;

  public ComponentEngineBuilder withLogStream(LogStream logStream) {
    this.logStream = logStream;
    return this;
  }

  /**
   * A null argument clears the list instead of adding null, leaving an empty list.
   */
  public ComponentEngineBuilder withLanguageType(@Nullable LanguageType languageType) {
    if(languageType == null) {
      this.languageTypes = ImmutableList.of();
    } else {
      languageTypes = new ImmutableList.Builder<LanguageType>().add(languageType).build();
    }
    return this;
  }

  public ComponentEngineBuilder withLanguageTypes(List<LanguageType> languageTypes) {
    // ImmutableList.copyOf throws NullPointerException on a null element, so the list can never
    // hold null.
    this.languageTypes = ImmutableList.copyOf(languageTypes);
    return this;
  }

  public ComponentEngineBuilder withBuildType(BuildType buildType) {
    this.buildType = buildType;
    return this;
  }

  /**
   * Whatever is passed here is treated by build as a local file system path.
   */
  public ComponentEngineBuilder withProjectPath(String projectUrl) {
    this.projectPath = projectUrl;
    return this;
  }

  /**
   * Values below 1 turn off trimming in EvidenceTrimmer.
   */
  public ComponentEngineBuilder withMaxPaths(int maxPaths) {
    this.maxPaths = maxPaths;
    return this;
  }

  /**
   * Replaces any earlier map rather than merging with it; the same map is passed to every
   * collector's constructor.
   */
  public ComponentEngineBuilder withAttributes(ImmutableMap<String, Object> attributes){
    this.attributes = attributes;
    return this;
  }

  public ComponentEngine build() throws CollectionException {
    String logMessage = String.format("Configuring engine for scan on %s", projectPath);
    logStream.log("com.srcclr.engineconfig.start",
        Stage.ENGINE_CONFIGURATION,
        logMessage);
    LOGGER.info(logMessage);

    // Fails with a SYSTEM error before any collector is created if the path is not a readable
    // directory.
    File projectFolder = new File(projectPath);
    if(!projectFolder.isDirectory() || !projectFolder.canRead()) {
      String fatalMessage = String.format("Project path %s is invalid.  Please make sure it is a directory that is readable.", projectPath);
      LOGGER.warn(fatalMessage);
      throw new CollectionException(CollectionErrorType.SYSTEM, fatalMessage);
    }

    // An empty set means no collector supports the path, which is reported as a PACKAGE_MANAGER
    // error rather than a system one.
    ImmutableSet<NativeCollector> collectors = resolveNativeCollectors();
    if(collectors.isEmpty()) {
      throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER,
          "No valid build system files found for this repository.\n" +
              "Please verify this repo contains a supported build type.");
    }

    // The loop does not stop at the first failure, so every collector's systemIsReady runs; any
    // single false makes build throw.
    boolean ok = true;
    for (final NativeCollector collector : collectors) {
      if(!collector.systemIsReady(projectFolder)) {
        ok = false;
      }
    }

    if(!ok) {
      logStream.log("com.srcclr.engineconfig.end",
          Stage.ENGINE_CONFIGURATION,
          "Error while configuring engine");
      throw new CollectionException(CollectionErrorType.SYSTEM, "System not ready for build");
    }

    // Only the collectors that support the path reach the engine, together with the current log
    // stream and path cap.
    NativeLocalEngine engine = new NativeLocalEngine(projectPath, collectors, logStream, maxPaths);

    logStream.log("com.srcclr.engineconfig.end",
        Stage.ENGINE_CONFIGURATION,
        "Done configuring engine");

    return engine;
  }

  /**
   * Creates one instance of each of the five collectors, all sharing the log stream and attributes
   * set at this moment, so the with* calls must come before build. Collectors whose supports
   * returns false for projectPath are then dropped. Iterator.remove allows removing entries while
   * iterating the HashSet without a ConcurrentModificationException.
   */
  private ImmutableSet<NativeCollector> resolveNativeCollectors() {
    Set<NativeCollector> defaultCollectors = Sets.newHashSet(
        new MavenNativeCollector(logStream, attributes),
        new GradleNativeCollector(logStream, attributes),
        new GemNativeCollector(logStream, attributes),
        new NPMNativeCollector(logStream, attributes),
        new PIPNativeCollector(logStream, attributes)
    );

    Iterator<NativeCollector> iter = defaultCollectors.iterator();
    while(iter.hasNext()) {
      NativeCollector nc = iter.next();
      if(!nc.supports(this.projectPath)) {
        iter.remove();
      }
    }

    return ImmutableSet.copyOf(defaultCollectors);
  }
}
