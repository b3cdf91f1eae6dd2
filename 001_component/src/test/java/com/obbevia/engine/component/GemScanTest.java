/*
 * Checks Ruby scans. A prewritten Gemfile.lock is read as it stands, while a Gemfile alone makes
 * the scan run bundle install over local path gems; the FORCE_BUNDLE_INSTALL attribute makes it do
 * so even when a lock exists. A lock that cannot be parsed is refused with a PACKAGE_MANAGER error
 * naming the file.
 */
package com.obbevia.engine.component;

import static com.obbevia.engine.component.ComponentEngineBuilderTest.assertRefused;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.byName;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.scan;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LanguageType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GemScanTest {
  /**
   * A lock with a GIT source (x), GEM specs with their nested requirements, and DEPENDENCIES
   * listing the direct gems. unused is in specs but reached from no direct gem, and missing is
   * direct but has no spec, so neither is reported; n carries a platform suffix.
   */
  private static final String LOCK = "GIT\n  remote: https://git.example/x.git\n  revision: abc\n  specs:\n"
      + "    x (0.1.0)\n\nGEM\n  remote: https://rubygems.org/\n  specs:\n"
      + "    a (1.0.0)\n      b (~> 2.0)\n    b (2.0.0)\n      c\n    c (3.0.0)\n    unused (1.0)\n"
      + "    n (1.15.4-x86_64-linux)\n      r (~> 1.4)\n    r (1.7.3)\n\n"
      + "PLATFORMS\n  ruby\n\nDEPENDENCIES\n  a (>= 1)\n  c\n  missing\n  n\n  x!\n\n"
      + "CHECKSUMS\n  n (1.15.4-x86_64-linux) sha256=abc\n\n"
      + "RUBY VERSION\n   ruby 3.1.2p20\n\nBUNDLED WITH\n   2.3.15\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A Gemfile of local gems a -> b -> c, which bundle installs without a gem server. */
  private File localGems(String bVersion) throws IOException {
    File dir = tmp.newFolder();
    // Each row gives a name, a version and a single dependency, with null meaning none, which
    // makes the chain a -> b -> c.
    String[][] gems = {{"a", "1.0.0", "b"}, {"b", bVersion, "c"}, {"c", "3.0.0", null}};
    StringBuilder gemfile = new StringBuilder("source 'https://rubygems.org'\n");
    for (String[] gem : gems) {
      write(dir, gem[0] + "/" + gem[0] + ".gemspec", "Gem::Specification.new do |s|\n  s.name = '" + gem[0]
          + "'\n  s.version = '" + gem[1] + "'\n  s.summary = 's'\n  s.authors = ['t']\n  s.files = []\n"
          + (gem[2] == null ? "" : "  s.add_dependency '" + gem[2] + "'\n") + "end\n");
      gemfile.append("gem '").append(gem[0]).append("', path: '").append(gem[0]).append("'\n");
    }
    write(dir, "Gemfile", gemfile.toString());
    return dir;
  }

  @Test
  public void lockGivesOneRubyEvidencePerGemWithItsPaths() throws Exception {
    File dir = tmp.newFolder();
    // An empty Gemfile sits beside the lock, so every gem comes from the lock.
    write(dir, "Gemfile", "");
    write(dir, "Gemfile.lock", LOCK);

    Map<String, Evidence> evidence = byName(scan(dir, ImmutableMap.of()));

    assertEquals("[a:1.0.0, b:2.0.0, c:3.0.0, n:1.15.4, r:1.7.3, x:0.1.0]", evidence.keySet().toString());
    // A platform gem's version stops at the first "-"; the rest is its platform.
    assertEquals("x86_64-linux", evidence.get("n:1.15.4").getCoordinates().getPlatform());
    // r's only parent is n, whose version in the path is likewise cut at the "-".
    assertEquals("1.15.4", evidence.get("r:1.7.3").getEvidencePaths().get(0).getDependencyPath().get(0).getVersion());
    Evidence c = evidence.get("c:3.0.0");
    assertEquals(LanguageType.RUBY, c.getLanguage());
    assertEquals(CoordinateType.GEM, c.getCoordinates().getCoordinateType());
    assertEquals("Gemfile.lock", c.getEvidencePaths().get(0).getFilePath());
    // c is below a -> b, reached first, and direct.
    assertEquals(2, c.getEvidencePaths().size());
    // Path sizes in order: 2 for a -> b -> c, then 0 for c as a direct dependency.
    assertEquals("[2, 0]", "[" + c.getEvidencePaths().get(0).getDependencyPath().size() + ", "
        + c.getEvidencePaths().get(1).getDependencyPath().size() + "]");
    assertEquals("b", c.getEvidencePaths().get(0).getDependencyPath().get(1).getCoordinate1());
  }

  @Test
  public void gemfileAloneRunsBundleInstall() throws Exception {
    File dir = localGems("2.0.0");

    Map<String, Evidence> evidence = byName(scan(dir, ImmutableMap.of()));

    assertEquals("[a:1.0.0, b:2.0.0, c:3.0.0]", evidence.keySet().toString());
    // bundle install left a lock behind.
    assertTrue(new File(dir, "Gemfile.lock").exists());
  }

  @Test
  public void forcedBundleInstallRewritesAnExistingLock() throws Exception {
    File dir = localGems("2.0.0");
    // The first scan writes Gemfile.lock with b at 2.0.0. Raising b's gemspec to 2.1.0 afterwards
    // is seen only by the forced install, because a plain scan keeps reading the existing lock.
    scan(dir, ImmutableMap.of());
    write(dir, "b/b.gemspec", "Gem::Specification.new do |s|\n  s.name = 'b'\n  s.version = '2.1.0'\n"
        + "  s.summary = 's'\n  s.authors = ['t']\n  s.files = []\n  s.add_dependency 'c'\nend\n");

    assertTrue(byName(scan(dir, ImmutableMap.of())).containsKey("b:2.0.0"));
    assertTrue(byName(scan(dir, ImmutableMap.of("FORCE_BUNDLE_INSTALL", true))).containsKey("b:2.1.0"));
  }

  @Test
  public void malformedLockIsAPackageManagerError() throws Exception {
    File dir = tmp.newFolder();
    // There is no Gemfile here, yet the lock alone is read and refused: first for a DEPENDENCIES
    // line with extra words, then for a spec whose version lacks parentheses.
    write(dir, "Gemfile.lock", "GEM\n  specs:\n    a (1.0.0)\nDEPENDENCIES\n    a garbled line\n");
    assertRefused(dir, CollectionErrorType.PACKAGE_MANAGER, "Gemfile.lock");
    write(dir, "Gemfile.lock", "GEM\n  specs:\n    a 1.0.0\n");
    assertRefused(dir, CollectionErrorType.PACKAGE_MANAGER, "Gemfile.lock");
  }
}
