/*
 * Scans a Gradle build made of a root project and one sub-project, through a gradlew script that
 * hands its arguments to the installed gradle. It checks the Java evidence, the build file each
 * path comes from, and path trimming. A failing build, whether from a bad script or an
 * unresolvable dependency, must come back as a PACKAGE_MANAGER error with a fixed message and
 * gradle's output.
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

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GradleScanTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A project whose gradlew runs the installed gradle, as a real wrapper runs its own. */
  private File project(String buildFile) throws IOException {
    File dir = tmp.newFolder();
    // Arguments pass through unchanged, and --no-daemon keeps gradle from starting a background
    // daemon.
    write(dir, "gradlew", "#!/bin/sh\nexec gradle --no-daemon \"$@\"\n");
    // Set executable so the script can be launched as a program.
    new File(dir, "gradlew").setExecutable(true);
    // settings.gradle includes sub, whose own build file asks for commons-text.
    write(dir, "settings.gradle", "include 'sub'\n");
    write(dir, "build.gradle", buildFile);
    write(dir, "sub/build.gradle", "dependencies { compile 'org.apache.commons:commons-text:1.4' }\n");
    return dir;
  }

  @Test
  public void gradleProjectGivesTrimmedJavaEvidenceWithPaths() throws Exception {
    File dir = project("allprojects {\n  group = 'com.example'\n  version = '1.0'\n  apply plugin: 'java'\n"
        + "  repositories { mavenCentral() }\n}\ndependencies { compile 'commons-io:commons-io:2.6' }\n");

    Map<String, Evidence> evidence = byName(scan(dir, ImmutableMap.of()));

    // commons-lang3 3.7 is declared nowhere; it arrives below commons-text in sub.
    assertEquals("[commons-io:2.6, commons-lang3:3.7, commons-text:1.4]", evidence.keySet().toString());
    Evidence io = evidence.get("commons-io:2.6");
    assertEquals(LanguageType.JAVA, io.getLanguage());
    assertEquals("commons-io", io.getCoordinates().getCoordinate2());
    // Nine configurations resolve it; the nearest five paths are kept.
    assertEquals(5, io.getEvidencePaths().size());
    assertEquals("build.gradle", io.getEvidencePaths().get(0).getFilePath());
    for (EvidencePath path : evidence.get("commons-lang3:3.7").getEvidencePaths()) {
      // Every commons-lang3 path is tied to sub/build.gradle and starts at commons-text, its
      // parent.
      assertEquals("sub/build.gradle", path.getFilePath());
      assertEquals("commons-text", path.getDependencyPath().get(0).getCoordinate2());
    }
  }

  @Test
  public void failingBuildIsAPackageManagerErrorWithGradlesOutput() throws Exception {
    // A script that gradle cannot parse.
    assertBuildFails(project("this is not groovy {\n"), "BUILD FAILED");
    // A dependency that cannot be resolved fails the build too, rather than being left out.
    assertBuildFails(project("allprojects {\n  apply plugin: 'java'\n  repositories { mavenCentral() }\n}\n"
        + "dependencies { compile 'commons-beanutils:commons-beanutils:9.9.99' }\n"), "commons-beanutils:9.9.99");
  }

  private void assertBuildFails(File dir, String output) throws Exception {
    try {
      scan(dir, ImmutableMap.of());
      fail("expected a CollectionException");
    } catch (CollectionException ex) {
      assertEquals(CollectionErrorType.PACKAGE_MANAGER, ex.getErrorType());
      // The message is fixed; the build's own text, such as BUILD FAILED or the unresolved
      // coordinate, appears only in getOutput.
      assertEquals("Gradle compilation failed", ex.getMessage());
      assertTrue(ex.getOutput(), ex.getOutput().contains(output));
    }
  }
}
