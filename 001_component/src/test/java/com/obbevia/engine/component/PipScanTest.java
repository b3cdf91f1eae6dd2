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
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;
import com.obbevia.api.data.evidence.LanguageType;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PipScanTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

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
    for (Evidence e : evidence.values()) {
      for (EvidencePath path : e.getEvidencePaths()) {
        assertEquals("Flask", (path.getDependencyPath().isEmpty() ? e.getCoordinates()
            : path.getDependencyPath().get(0)).getCoordinate1());
      }
    }
  }

  @Test
  public void readsTheRequirementsFileThatTheAttributeNames() throws Exception {
    File dir = tmp.newFolder();
    write(dir, "requirements.txt", "flask\n");
    write(dir, "reqs/base.txt", "setuptools\n");

    Map<String, Evidence> evidence = byName(scan(dir, ImmutableMap.of("PIP_REQUIREMENTS_FILE", "reqs/base.txt")));

    assertEquals(1, evidence.size());
    Coordinates setuptools = startingWith(evidence, "setuptools").getCoordinates();
    assertEquals("setuptools", setuptools.getCoordinate1());
    assertEquals("base.txt", startingWith(evidence, "setuptools").getEvidencePaths().get(0).getFilePath());
  }

  @Test
  public void uninstallableRequirementIsAPackageManagerError() throws Exception {
    File dir = tmp.newFolder();
    write(dir, "requirements.txt", "./no-such-package-folder\n");
    assertRefused(dir, CollectionErrorType.PACKAGE_MANAGER, "PIP install");
  }
}
