/*
 * Checks Commons.determineSeverity on each side of every CVSS band boundary, and Commons.isDirect
 * on evidence with one transitive path, with and without an added direct path.
 */
package com.obbevia.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbevia.api.data.artifact.LibraryArtifactApiModel;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CommonsTest {
  @Test
  public void severityFollowsTheCvssBands() {
    // Expected bands: null and 0.0 are None, 0.1 and 3.9 Low, 4.0 and 6.9 Medium, 7.0 and 10.0
    // High. Each threshold is thus tried from both sides.
    Double[] scores = {null, 0.0, 0.1, 3.9, 4.0, 6.9, 7.0, 10.0};
    Commons.Severity[] expected = {Commons.Severity.None, Commons.Severity.None, Commons.Severity.Low,
        Commons.Severity.Low, Commons.Severity.Medium, Commons.Severity.Medium, Commons.Severity.High,
        Commons.Severity.High};
    for (int i = 0; i < scores.length; i++) {
      assertEquals(String.valueOf(scores[i]), expected[i],
          Commons.determineSeverity(new LibraryArtifactApiModel(scores[i])));
    }
  }

  @Test
  public void directWhenAnyPathHasNoLibraryBeforeIt() {
    // A path whose dependency list holds a parent is transitive; an empty list is direct. One
    // direct path is enough to make the evidence direct, whatever other paths it has.
    Coordinates parent = new Coordinates.Builder().withCoordinate1("p").build();
    EvidencePath transitive = new EvidencePath("pom.xml", null, Arrays.asList(parent));
    EvidencePath direct = new EvidencePath("pom.xml", null, Collections.<Coordinates>emptyList());
    assertFalse(Commons.isDirect(new Evidence.Builder().withEvidencePath(transitive).build()));
    assertTrue(Commons.isDirect(new Evidence.Builder().withEvidencePath(transitive).withEvidencePath(direct).build()));
  }
}
