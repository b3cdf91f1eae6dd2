package com.obbevia.engine.pullrequests;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Package managers identified by their build files.
 *
 */
public enum PackageManager {
  /**
   * Each build filename must also be added to FILE_PM_MAP, or getByBuildFilename will never return
   * the new constant.
   */
  MAVEN("pom.xml"),
  NPM("package.json");

  /**
   * Map of build files we know and their corresponding package managers
   */
  private static final Map<String, PackageManager> FILE_PM_MAP =
      new ImmutableMap.Builder<String, PackageManager>()
          .put("pom.xml", MAVEN)
          .put("package.json", NPM)
          .build();

  /**
   * Retrieves PackageManager based on buildfilename (ex. pom.xml)
   * @param buildFilename filename (not path) without any path
   * @return PackageManager wrapped in an optional if we know how to map to PackageManager
   */
  public static Optional<PackageManager> getByBuildFilename(@Nonnull String buildFilename) {
    // The lookup is exact and case-sensitive, so a path or a differently cased name gives an empty
    // Optional.
    return Optional.ofNullable(FILE_PM_MAP.get(buildFilename));
  }

  private final String buildFilename;

  PackageManager(String buildFilename) {
    this.buildFilename = buildFilename;
  }

  public String getBuildFilename() {
    return buildFilename;
  }
}
