/*
 * Runs ComponentEngineBuilder end to end over small projects written into a temporary folder, then
 * checks the CollectionResult: evidence per library, its paths, the line count, the methods flag,
 * and the errors raised for bad input. The static helpers write, scan, byName and assertRefused
 * are shared with the other scan tests of this package, which import them. Some cases run real
 * tools, such as npm, inside the project folder.
 */
package com.obbevia.engine.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;
import com.obbevia.api.data.evidence.LanguageType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComponentEngineBuilderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Makes any missing parent folders and replaces an existing file, so a test can rewrite a file
   * between scans.
   */
  static void write(File dir, String path, String contents) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), contents.getBytes("UTF-8"));
  }

  /**
   * Builds a new engine on each call; an empty attribute map sets no options.
   */
  static CollectionResult scan(File dir, ImmutableMap<String, Object> attributes) throws CollectionException {
    return new ComponentEngineBuilder().withProjectPath(dir.getAbsolutePath()).withAttributes(attributes)
        .build().collect();
  }

  /** name:version (the artifact's name where there is one) to the evidence of that library. */
  static Map<String, Evidence> byName(CollectionResult result) {
    // Sorted keys make keySet().toString() stable, for example "[a:1.0.0, b:2.0.0, c:3.0.0]"; when
    // two evidences share a key, only the last one is kept.
    Map<String, Evidence> map = new TreeMap<>();
    for (Evidence e : result.getEvidence()) {
      // Java evidence names its artifact in coordinate2 (commons-io in GradleScanTest); where
      // coordinate2 is null, the name in coordinate1 is used instead.
      String name = e.getCoordinates().getCoordinate2() != null ? e.getCoordinates().getCoordinate2()
          : e.getCoordinates().getCoordinate1();
      map.put(name + ":" + e.getCoordinates().getVersion(), e);
    }
    return map;
  }

  static void assertRefused(File dir, CollectionErrorType type, String message) {
    try {
      scan(dir, ImmutableMap.of());
      // fail throws an AssertionError, which the catch below does not take, so a scan that
      // succeeds fails the test.
      fail("expected a CollectionException");
    } catch (CollectionException ex) {
      assertEquals(type, ex.getErrorType());
      assertTrue(ex.getMessage(), ex.getMessage().contains(message));
    }
  }

  @Test
  public void shrinkwrapGivesOneJsEvidencePerPackageWithItsPath() throws Exception {
    File dir = tmp.newFolder();
    // b appears under both a and c, so it should become one evidence with two paths, each holding
    // only its parent.
    write(dir, "npm-shrinkwrap.json", "{\"name\":\"x\",\"dependencies\":{"
        + "\"a\":{\"version\":\"1.0.0\",\"dependencies\":{\"b\":{\"version\":\"2.0.0\"}}},"
        + "\"c\":{\"version\":\"3.0.0\",\"dependencies\":{\"b\":{\"version\":\"2.0.0\"}}}}}");

    Map<String, Evidence> evidence = byName(scan(dir, ImmutableMap.of()));

    assertEquals("[a:1.0.0, b:2.0.0, c:3.0.0]", evidence.keySet().toString());
    Evidence b = evidence.get("b:2.0.0");
    assertEquals(LanguageType.JS, b.getLanguage());
    assertEquals(CoordinateType.NPM, b.getCoordinates().getCoordinateType());
    assertEquals(2, b.getEvidencePaths().size());
    for (EvidencePath path : b.getEvidencePaths()) {
      assertEquals("npm-shrinkwrap.json", path.getFilePath());
      assertEquals(1, path.getDependencyPath().size());
    }
    assertTrue(evidence.get("a:1.0.0").getEvidencePaths().get(0).getDependencyPath().isEmpty());
  }

  @Test
  public void packageJsonRunsNpmInstallAndList() throws Exception {
    File dir = tmp.newFolder();
    // Dependencies are given as file: folders, with dep needing sub, so both come from the project
    // tree.
    write(dir, "package.json", "{\"name\":\"p\",\"version\":\"1.0.0\",\"dependencies\":{\"dep\":\"file:dep\"}}");
    write(dir, "dep/package.json", "{\"name\":\"dep\",\"version\":\"1.2.3\",\"dependencies\":{\"sub\":\"file:../sub\"}}");
    write(dir, "sub/package.json", "{\"name\":\"sub\",\"version\":\"4.5.6\"}");

    Map<String, Evidence> evidence = byName(scan(dir, ImmutableMap.of()));

    assertEquals("[dep:1.2.3, sub:4.5.6]", evidence.keySet().toString());
    assertEquals("package.json", evidence.get("dep:1.2.3").getEvidencePaths().get(0).getFilePath());
    // npm lists every level, so the transitive sub is found through dep.
    assertEquals("dep", evidence.get("sub:4.5.6").getEvidencePaths().get(0).getDependencyPath().get(0).getCoordinate1());
    assertTrue(new File(dir, "node_modules/dep").exists());
  }

  @Test
  public void countsLinesOutsideIgnoredFoldersAndSeesClassFiles() throws Exception {
    File dir = tmp.newFolder();
    // The shrinkwrap gives the folder a build file to accept. The counted lines are A.java 2,
    // b.groovy 1, c.rb 3 and d.js 1, a total of 7, while the files under target, vendor,
    // node_modules and test are skipped.
    write(dir, "npm-shrinkwrap.json", "{\"name\":\"x\"}");
    write(dir, "src/A.java", "class A {\n}\n");
    write(dir, "src/b.groovy", "x\n");
    write(dir, "lib/c.rb", "a\nb\nc\n");
    write(dir, "d.js", "d\n");
    write(dir, "target/Skipped.java", "1\n2\n");
    write(dir, "vendor/skipped.rb", "1\n");
    write(dir, "node_modules/m/skipped.js", "1\n");
    write(dir, "test/Skipped.java", "1\n");

    CollectionResult result = scan(dir, ImmutableMap.of());
    assertEquals(Long.valueOf(7), result.getLineCount());
    assertFalse(result.isMethodsSupported());

    // An empty .class file anywhere in the tree is enough to turn methods support on.
    write(dir, "out/A.class", "");
    assertTrue(scan(dir, ImmutableMap.of()).isMethodsSupported());

    // Only folders inside the project are skipped, not a project folder that has an ignored name.
    File test = tmp.newFolder("test");
    // Here the start folder itself is named test, and its a.js adds 2 lines.
    write(test, "npm-shrinkwrap.json", "{\"name\":\"x\"}");
    write(test, "a.js", "a\nb\n");
    assertEquals(Long.valueOf(2), scan(test, ImmutableMap.of()).getLineCount());
  }

  @Test
  public void refusesBadFoldersAndUnreadySystems() throws Exception {
    // A folder that does not exist is a SYSTEM error; an existing folder with no build file is a
    // PACKAGE_MANAGER error.
    assertRefused(new File(tmp.getRoot(), "missing"), CollectionErrorType.SYSTEM, "is invalid");
    File empty = tmp.newFolder();
    assertRefused(empty, CollectionErrorType.PACKAGE_MANAGER, "No valid build system files");
    // A Gradle build without its gradlew wrapper cannot be run.
    File gradle = tmp.newFolder();
    write(gradle, "build.gradle", "");
    assertRefused(gradle, CollectionErrorType.SYSTEM, "System not ready for build");
    File badTree = tmp.newFolder();
    // JSON cut off right after an opening bracket.
    write(badTree, "npm-shrinkwrap.json", "{\"dependencies\": [");
    assertRefused(badTree, CollectionErrorType.PACKAGE_MANAGER, "Invalid NPM dependency tree");
  }
}
