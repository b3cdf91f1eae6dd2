/*
 * Scans a two-module Maven project and checks Java evidence, scopes and path trimming, as well as
 * the COMPILE_FIRST and CUSTOM_MAVEN_COMMAND attributes. Before each test, an API server starts on
 * the port named by a system property and answers with the Maven plugin version from another
 * property; it stops after each test. One test restarts it without a Maven version to see the scan
 * fail.
 */
package com.obbevia.engine.component;

import static com.obbevia.engine.component.ComponentEngineBuilderTest.byName;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.scan;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.stubs.api.ObbeViaApiServer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plugin version comes from the ObbeVia API stand-in, which OBBEVIA_API_URL points at. */
public class MavenScanTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private ObbeViaApiServer api;

  /**
   * Builds a module pom whose parent is t:root:1, from which it inherits groupId and version; body
   * holds the module's dependencies.
   */
  static String pom(String artifact, String body) {
    return "<project><modelVersion>4.0.0</modelVersion><parent><groupId>t</groupId><artifactId>root</artifactId>"
        + "<version>1</version></parent><artifactId>" + artifact + "</artifactId>" + body + "</project>";
  }

  static String dependency(String group, String artifact, String version, String scope) {
    return "<dependency><groupId>" + group + "</groupId><artifactId>" + artifact + "</artifactId><version>"
        + version + "</version><scope>" + scope + "</scope></dependency>";
  }

  /** Module a: commons-text (and commons-lang3 below it); module b: commons-lang3 and, for tests, junit. */
  static File project(TemporaryFolder tmp) throws IOException {
    File dir = tmp.newFolder();
    // Root aggregator: pom packaging, modules a and b, and maven.compiler.release 17 for the
    // compiler plugin.
    write(dir, "pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>root</artifactId>"
        + "<version>1</version><packaging>pom</packaging><modules><module>a</module><module>b</module></modules>"
        + "<properties><maven.compiler.release>17</maven.compiler.release></properties></project>");
    write(dir, "a/pom.xml", pom("a", "<dependencies>"
        + dependency("org.apache.commons", "commons-text", "1.4", "compile") + "</dependencies>"));
    write(dir, "b/pom.xml", pom("b", "<dependencies>"
        + dependency("org.apache.commons", "commons-lang3", "3.7", "compile")
        + dependency("junit", "junit", "4.13.2", "test") + "</dependencies>"));
    return dir;
  }

  @Before
  public void startApi() throws IOException {
    // The map's "maven" key carries the plugin version that the scan requests from the server, as
    // the 404 test shows.
    api = new ObbeViaApiServer(Integer.getInteger("obbevia.api.port"),
        Collections.singletonMap("maven", System.getProperty("srcclr.maven.plugin.version"))).start();
  }

  @After
  public void stopApi() {
    api.stop();
  }

  @Test
  public void mavenProjectGivesJavaEvidenceTrimmedToTheNearestPath() throws Exception {
    File dir = project(tmp);

    // withMaxPaths(1) keeps one path per evidence.
    CollectionResult result = new ComponentEngineBuilder().withProjectPath(dir.getAbsolutePath()).withMaxPaths(1)
        .build().collect();
    Map<String, Evidence> evidence = byName(result);

    // junit 4.13.2 brings hamcrest-core 1.3 along, so three declarations yield four libraries.
    assertEquals("[commons-lang3:3.7, commons-text:1.4, hamcrest-core:1.3, junit:4.13.2]", evidence.keySet().toString());
    Evidence lang = evidence.get("commons-lang3:3.7");
    assertEquals(LanguageType.JAVA, lang.getLanguage());
    // Reached through commons-text in a and directly in b; the direct path is the nearest.
    assertEquals(1, lang.getEvidencePaths().size());
    assertEquals("b/pom.xml", lang.getEvidencePaths().get(0).getFilePath());
    assertTrue(lang.getEvidencePaths().get(0).getDependencyPath().isEmpty());
    // hamcrest-core's path starts at junit, its parent, and hamcrest-core takes on junit's test
    // scope.
    EvidencePath hamcrest = evidence.get("hamcrest-core:1.3").getEvidencePaths().get(0);
    assertEquals("junit", hamcrest.getDependencyPath().get(0).getCoordinate2());
    assertEquals("test", evidence.get("hamcrest-core:1.3").getCoordinates().getScope());
    // commons-text keeps the compile scope it was declared with.
    assertEquals("compile", evidence.get("commons-text:1.4").getCoordinates().getScope());
  }

  /**
   * Both attribute cases expect a PACKAGE_MANAGER error whose build text, not its message, holds
   * the given string.
   */
  private static void assertBuildFails(File dir, ImmutableMap<String, Object> attributes, String output) {
    try {
      scan(dir, attributes);
      fail("expected a CollectionException");
    } catch (CollectionException ex) {
      assertEquals(CollectionErrorType.PACKAGE_MANAGER, ex.getErrorType());
      assertEquals("Maven compilation failed", ex.getMessage());
      assertTrue(ex.getOutput(), ex.getOutput().contains(output));
    }
  }

  @Test
  public void compileFirstAndCustomCommandReachMvn() throws Exception {
    File dir = project(tmp);
    // This source does not compile, yet a default scan still succeeds with all four libraries, so
    // a plain scan does not compile the code.
    write(dir, "a/src/main/java/A.java", "class A { not java }");
    assertEquals(4, scan(dir, ImmutableMap.of()).getEvidence().size());

    // COMPILE_FIRST makes the build compile and hit the error. A custom command with an unknown
    // phase also fails, and mvn's output names that phase.
    assertBuildFails(dir, ImmutableMap.of("COMPILE_FIRST", true), "COMPILATION ERROR");
    assertBuildFails(dir, ImmutableMap.of("CUSTOM_MAVEN_COMMAND", "-B no-such-phase"), "no-such-phase");
  }

  @Test
  public void apiWithoutAMavenVersionFailsTheScan() throws Exception {
    // Restarted on the same port with an empty map, the server has no Maven version; the scan's
    // request then gets a 404, which is reported as an IO error.
    api.stop();
    api = new ObbeViaApiServer(Integer.getInteger("obbevia.api.port"), Collections.<String, String>emptyMap()).start();
    try {
      scan(project(tmp), ImmutableMap.of());
      fail("expected a CollectionException");
    } catch (CollectionException ex) {
      assertEquals(CollectionErrorType.IO, ex.getErrorType());
      assertTrue(ex.getMessage(), ex.getMessage().contains("404"));
    }
  }
}
