package com.obbevia.engine.component;

import static com.obbevia.engine.component.ComponentEngineBuilderTest.byName;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.obbevia.util.io.SrcclrIo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in its own surefire execution, whose PATH has no mvn and whose user.home is a folder of the
 * build (see the module's pom); SRCCLR_MAVEN_VERSION names the plugin version.
 */
public class MavenWrapperScanTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void withoutMvnOnThePathTheBundledWrapperRunsTheScan() throws Exception {
    assertNull(SrcclrIo.resolveExecutable("mvn"));
    File dir = MavenScanTest.project(tmp);

    assertEquals("[commons-lang3:3.7, commons-text:1.4, hamcrest-core:1.3, junit:4.13.2]",
        byName(scan(dir, ImmutableMap.of())).keySet().toString());
    assertTrue(new File(System.getProperty("user.home"), ".srcclr/mvnw/maven-wrapper-0.1.4/mvnw").canExecute());
  }
}
