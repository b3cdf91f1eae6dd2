/*
 * Checks PackageDotJsonUpdater on a package.json after a real npm install without a lockfile. Only
 * a dependency installed at the advised vulnerable version gets a new spec, and one PRChange is
 * reported for it. npm install must succeed for the test to run.
 */
package com.obbevia.engine.pullrequests.updaters;

import static org.junit.Assert.assertEquals;

import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.engine.component.collectors.NPMNativeCollector;
import com.obbevia.engine.pullrequests.PackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs with npm 6 first on the PATH (see the module's pom). */
public class PackageDotJsonUpdaterTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Advice keyed by package name in coordinate1 and the version it is flagged at, paired with the
   * target version.
   */
  private static ImmutablePair<Coordinates, String> advice(String name, String version, String to) {
    return ImmutablePair.of(new Coordinates.Builder().withCoordinate1(name).withVersion(version).build(), to);
  }

  @Test
  public void replacesTheSpecOfDependenciesInstalledAtTheVulnerableVersion() throws Exception {
    File dir = tmp.newFolder();
    File packageJson = new File(dir, "package.json");
    String original = "{\n  \"name\": \"p\",\n  \"version\": \"1.0.0\",\n"
        + "  \"dependencies\": {\n    \"is-number\": \"7.0.0\",\n    \"isarray\": \"2.0.5\"\n  },\n"
        + "  \"devDependencies\": {\n    \"is-number\" : \"7.0.0\"\n  }\n}\n";
    Files.write(packageJson.toPath(), original.getBytes(StandardCharsets.UTF_8));
    // The expected result depends on what is installed: is-number is installed at 7.0.0 as
    // advised, isarray at 2.0.5 rather than the advised 1.0.0, and not-installed not at all. A
    // failed install fails the test with npm's output.
    Process install = new ProcessBuilder("npm", "install", "--no-package-lock").directory(dir)
        .redirectErrorStream(true).start();
    String output = IOUtils.toString(install.getInputStream(), StandardCharsets.UTF_8);
    assertEquals(output, 0, install.waitFor());
    // npm may rewrite package.json while installing.
    String installed = new String(Files.readAllBytes(packageJson.toPath()), StandardCharsets.UTF_8);

    // is-number matches, so both its entries change to 7.0.1, including the devDependencies one
    // written with a space before the colon. isarray keeps its spec, and not-installed is skipped,
    // leaving one change.
    ImmutablePair<List<File>, Set<PRChange>> result = new PackageDotJsonUpdater(NPMNativeCollector.Scope.NONE)
        .update(packageJson, Arrays.asList(advice("is-number", "7.0.0", "7.0.1"), advice("isarray", "1.0.0", "2.1.0"),
            advice("not-installed", "1.0.0", "1.0.1")));

    // The file must equal npm's own rewrite with only the version strings changed, so the rest of
    // the formatting is kept.
    assertEquals(installed.replace("\"7.0.0\"", "\"7.0.1\""),
        new String(Files.readAllBytes(packageJson.toPath()), StandardCharsets.UTF_8));
    assertEquals(Arrays.asList(packageJson), result.getLeft());
    assertEquals(1, result.getRight().size());
    PRChange change = result.getRight().iterator().next();
    assertEquals(PackageManager.NPM, change.getPackageManager());
    assertEquals("is-number", change.getCoordinates().getCoordinate1());
    assertEquals("7.0.1", change.getUpdateToVersion());
  }
}
