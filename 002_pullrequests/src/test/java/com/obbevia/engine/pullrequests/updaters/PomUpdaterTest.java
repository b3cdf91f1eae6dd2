/*
 * Checks PomUpdater on a two-module Maven project built by project(). The root pom declares a at
 * 1.0 and a b.version property that module m uses for b. The first test expects a literal version
 * bumped in place, a property bumped where b uses it, an absent library appended, and advice for a
 * version not in use ignored. The second test also declares the property in the module pom and
 * runs with directOnly true. Both check the files written and the PRChange set returned.
 */
package com.obbevia.engine.pullrequests.updaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.engine.pullrequests.PackageManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PomUpdaterTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared XML declaration and project opening for both poms, including the Maven POM namespace.
   */
  private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n  <modelVersion>4.0.0</modelVersion>\n";

  private static String dependency(String artifact, String version) {
    return "    <dependency>\n      <groupId>g</groupId>\n      <artifactId>" + artifact
        + "</artifactId>\n      <version>" + version + "</version>\n    </dependency>\n";
  }

  /**
   * Maven coordinates of group g and the given artifact at the version currently used, paired with
   * the target version.
   */
  static ImmutablePair<Coordinates, String> advice(String artifact, String version, String to) {
    return ImmutablePair.of(new Coordinates.Builder().withCoordinates(new String[] {"g", artifact})
        .withVersion(version).build(), to);
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private File project() throws IOException {
    File dir = tmp.newFolder();
    // The non-ASCII name lets the test check that rewriting keeps UTF-8 text intact.
    Files.write(new File(dir, "pom.xml").toPath(), (HEAD + "  <groupId>g</groupId><artifactId>root</artifactId>"
        + "<version>1</version><packaging>pom</packaging>\n  <name>Café</name>\n  <modules>\n    <module>m</module>\n  </modules>\n"
        + "  <properties>\n    <b.version>2.0</b.version>\n  </properties>\n  <dependencies>\n"
        + dependency("a", "1.0") + "  </dependencies>\n</project>\n").getBytes(StandardCharsets.UTF_8));
    new File(dir, "m").mkdir();
    // The module refers to b only through ${b.version} and declares no such property itself.
    Files.write(new File(dir, "m/pom.xml").toPath(), (HEAD + "  <artifactId>m</artifactId>\n  <dependencies>\n"
        + dependency("b", "${b.version}") + "  </dependencies>\n</project>\n").getBytes(StandardCharsets.UTF_8));
    return dir;
  }

  @Test
  public void bumpsVersionsInPlaceAndThroughPropertiesAndAppendsTheRest() throws Exception {
    File dir = project();
    File root = new File(dir, "pom.xml");
    String module = read(new File(dir, "m/pom.xml"));

    // a 1.0 to 1.1 matches the literal; b 2.0 to 2.1 matches through the property; c is declared
    // nowhere and, with directOnly false, is appended. The second a advice names 0.9, a version a
    // is not at, so 9.9 must appear nowhere.
    ImmutablePair<List<File>, Set<PRChange>> result = new PomUpdater(false).update(root,
        Arrays.asList(advice("a", "1.0", "1.1"), advice("b", "2.0", "2.1"), advice("c", "3.0", "3.1"),
            advice("a", "0.9", "9.9")));

    String pom = read(root);
    assertTrue(pom, pom.contains("<artifactId>a</artifactId>\n      <version>1.1</version>"));
    assertTrue(pom, pom.contains("<b.version>2.1</b.version>"));
    // The tests run on a default charset other than UTF-8 (see the module's pom).
    assertTrue(pom, pom.contains("<name>Café</name>"));
    // The appended c stays in the pom's namespace, so Maven still reads the pom.
    Dependency c = new MavenXpp3Reader().read(new StringReader(pom), true).getDependencies().get(1);
    // Index 1 is the entry after a, the root's only declared dependency.
    assertEquals("c:3.1", c.getArtifactId() + ":" + c.getVersion());
    assertFalse(pom, pom.contains("9.9"));
    // The module pom must be byte-for-byte unchanged, since b's bump lands on the property in the
    // root, and only the root is reported as written.
    assertEquals(module, read(new File(dir, "m/pom.xml")));
    assertEquals(Arrays.asList(root), result.getLeft());
    Set<String> changes = new TreeSet<>();
    // Changes are reduced to artifact:version and sorted, giving one entry per library bumped or
    // appended.
    for (PRChange change : result.getRight()) {
      assertEquals(PackageManager.MAVEN, change.getPackageManager());
      changes.add(change.getCoordinates().getCoordinate2() + ":" + change.getUpdateToVersion());
    }
    assertEquals("[a:1.1, b:2.1, c:3.1]", changes.toString());
  }

  @Test
  public void bumpsAPropertyDeclaredInAModulePom() throws Exception {
    File dir = project();
    File modulePom = new File(dir, "m/pom.xml");
    // Declares b.version in the module pom as well, next to the dependency that uses it.
    Files.write(modulePom.toPath(), read(modulePom).replace("  <dependencies>",
        "  <properties>\n    <b.version>2.0</b.version>\n  </properties>\n  <dependencies>")
        .getBytes(StandardCharsets.UTF_8));

    // With directOnly true, c is not appended: two files are reported written, and the one change
    // is b's, with the module's property becoming 2.1.
    ImmutablePair<List<File>, Set<PRChange>> result = new PomUpdater(true).update(new File(dir, "pom.xml"),
        Arrays.asList(advice("b", "2.0", "2.1"), advice("c", "3.0", "3.1")));

    assertTrue(read(modulePom).contains("<b.version>2.1</b.version>"));
    // directOnly: c, declared nowhere, is not appended.
    assertFalse(read(new File(dir, "pom.xml")).contains("<artifactId>c</artifactId>"));
    assertEquals(2, result.getLeft().size());
    assertEquals(1, result.getRight().size());
  }
}
