/*
 * Checks Python scans that run pip. One case reads requirements.txt against the system site
 * packages. Another picks a requirements file through the PIP_REQUIREMENTS_FILE attribute and
 * exercises nested files, pip options, extras, a wheel given by path, and the project itself as an
 * editable package, using wheels written here as zip files. A requirement pip cannot install must
 * fail as a PACKAGE_MANAGER error.
 */
package com.obbevia.engine.component;

import static com.obbevia.engine.component.ComponentEngineBuilderTest.assertRefused;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.byName;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.scan;
import static com.obbevia.engine.component.ComponentEngineBuilderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;
import com.obbevia.api.data.evidence.LanguageType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PipScanTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Finds the evidence whose key starts with name plus a colon, ignoring the key's case, since the
   * installed version and capitalisation are not fixed. name must be lowercase, because only the
   * key is lowered.
   */
  private static Evidence startingWith(Map<String, Evidence> evidence, String name) {
    for (Map.Entry<String, Evidence> entry : evidence.entrySet()) {
      if (entry.getKey().toLowerCase().startsWith(name + ":")) {
        return entry.getValue();
      }
    }
    throw new AssertionError(name + " not in " + evidence.keySet());
  }

  @Test
  public void requirementsFromTheSystemSitePackagesGivePythonEvidence() throws Exception {
    File dir = tmp.newFolder();
    // Comments, a blank line and the --no-index option leave Flask as the only requirement; with
    // no index to reach, Flask has to come from the system site packages.
    write(dir, "requirements.txt", "# web\n\nFlask>=2  # the app\n--no-index\n");

    Map<String, Evidence> evidence = byName(scan(dir, ImmutableMap.of("SYSTEM_SITE_PACKAGES", true)));

    Evidence flask = startingWith(evidence, "flask");
    assertEquals(LanguageType.PYTHON, flask.getLanguage());
    assertEquals("requirements.txt", flask.getEvidencePaths().get(0).getFilePath());
    assertTrue(flask.getEvidencePaths().get(0).getDependencyPath().isEmpty());
    // Werkzeug (a requirement of Flask) sits below Flask; asgiref (only for its "async" extra) not at all.
    EvidencePath werkzeug = startingWith(evidence, "werkzeug").getEvidencePaths().get(0);
    assertEquals("Flask", werkzeug.getDependencyPath().get(0).getCoordinate1());
    assertFalse(evidence.keySet().toString().toLowerCase().contains("asgiref"));
    // Every evidence is Flask itself or sits below Flask, the only direct requirement.
    for (Evidence e : evidence.values()) {
      for (EvidencePath path : e.getEvidencePaths()) {
        assertEquals("Flask", (path.getDependencyPath().isEmpty() ? e.getCoordinates()
            : path.getDependencyPath().get(0)).getCoordinate1());
      }
    }
  }

  /** A wheel of version 1.0.0 whose METADATA holds the given lines. */
  private static void wheel(File dir, String name, String... metadata) throws IOException {
    dir.mkdirs();
    String info = name + "-1.0.0.dist-info/";
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir,
        name + "-1.0.0-py3-none-any.whl")))) {
      String[][] entries = {{"METADATA", "Metadata-Version: 2.1\nName: " + name + "\nVersion: 1.0.0\n"
          + String.join("\n", metadata) + "\n"}, {"WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\n"
          + "Tag: py3-none-any\n"}, {"RECORD", ""}};
      for (String[] entry : entries) {
        zip.putNextEntry(new ZipEntry(info + entry[0]));
        zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  @Test
  public void readsTheRequirementsFileThatTheAttributeNamesWithNestedFilesExtrasAndPaths() throws Exception {
    File dir = tmp.newFolder();
    // This requirements.txt asks for flask, but the attribute below points the scan elsewhere, so
    // flask is absent from the keys.
    write(dir, "requirements.txt", "flask\n");
    // base.txt bars the index, points --find-links at the wheels folder, asks for setuptools and
    // pulls in more.txt.
    write(dir, "reqs/base.txt", "--no-index\n--find-links ../wheels\nsetuptools\n-r more.txt\n");
    // more.txt asks for obv_alpha with its extra more, a wheel by relative path, and the project
    // folder as editable.
    write(dir, "reqs/more.txt", "obv_alpha[more]==1.0.0\n./wheels/obv_solo-1.0.0-py3-none-any.whl\n-e .\n");
    // obv_alpha offers two extras: more needs obv_beta, and other needs setuptools.
    wheel(new File(dir, "wheels"), "obv_alpha", "Provides-Extra: more", "Provides-Extra: other",
        "Requires-Dist: obv_beta; extra == \"more\"", "Requires-Dist: setuptools; extra == \"other\"");
    wheel(new File(dir, "wheels"), "obv_beta");
    wheel(new File(dir, "wheels"), "obv_solo", "Requires-Dist: obv_beta");
    // The project itself is a package, built by an in-tree backend that hands pip a ready wheel.
    wheel(new File(dir, "dist"), "obv_root");
    // An in-tree build backend with no build requirements. backend.py copies the one wheel from
    // dist into pip's target folder and uses the same function for editable builds.
    write(dir, "pyproject.toml", "[build-system]\nrequires = []\nbuild-backend = \"backend\"\nbackend-path = [\".\"]\n");
    write(dir, "backend.py", "import glob, os, shutil\ndef build_wheel(directory, config_settings=None, "
        + "metadata_directory=None):\n    return os.path.basename(shutil.copy(glob.glob('dist/*.whl')[0], "
        + "directory))\nbuild_editable = build_wheel\n");

    Map<String, Evidence> evidence = byName(scan(dir, ImmutableMap.of("PIP_REQUIREMENTS_FILE", "reqs/base.txt")));

    // setuptools' version is dropped from the keys, since it depends on the environment.
    assertEquals("[obv_alpha:1.0.0, obv_beta:1.0.0, obv_root:1.0.0, obv_solo:1.0.0, setuptools]",
        evidence.keySet().toString().replaceAll("setuptools:[^,\\]]*", "setuptools"));
    // Each direct requirement is reported from the file that names it: setuptools from base.txt,
    // and the other three from more.txt.
    assertEquals("base.txt", startingWith(evidence, "setuptools").getEvidencePaths().get(0).getFilePath());
    // setuptools, a requirement of the extra "other" only, is not below obv_alpha.
    assertEquals(1, startingWith(evidence, "setuptools").getEvidencePaths().size());
    for (String direct : new String[] {"obv_alpha", "obv_solo", "obv_root"}) {
      assertEquals("more.txt", startingWith(evidence, direct).getEvidencePaths().get(0).getFilePath());
    }
    // obv_beta, of the extra "more" that the line asks for, and of the wheel obv_solo.
    Set<String> parents = new TreeSet<>();
    for (EvidencePath path : startingWith(evidence, "obv_beta").getEvidencePaths()) {
      parents.add(path.getDependencyPath().get(0).getCoordinate1());
    }
    assertEquals("[obv_alpha, obv_solo]", parents.toString());
  }

  @Test
  public void uninstallableRequirementIsAPackageManagerError() throws Exception {
    File dir = tmp.newFolder();
    // A path requirement pointing to a folder that does not exist, which pip cannot install.
    write(dir, "requirements.txt", "./no-such-package-folder\n");
    assertRefused(dir, CollectionErrorType.PACKAGE_MANAGER, "PIP install");
  }
}
