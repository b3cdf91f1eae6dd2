/*
 * Reduces an evidence item's paths to at most maxPaths. The paths are sorted by dependency depth
 * and then by file path depth, and the front of the list is kept. A new Evidence is built that
 * carries over the bytecode hash, coordinates, id, type, language and checksums with only the kept
 * paths.
 */
package com.obbevia.engine.component;

import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Really simple trimmer which selects the paths which
 * have the fewest number of hops and then the shortest
 * file path as indicators.
 */
public class NearestTrimmer {
  private static class PathComparator implements Comparator<EvidencePath> {

    @Override
    public int compare(EvidencePath o1, EvidencePath o2) {
      // Fewer hops sort first: a direct dependency with an empty path (size 0) comes before one
      // reached through a single parent (size 1).
      int res = Integer.compare(o1.getDependencyPath().size(), o2.getDependencyPath().size());
      if(res != 0) { return res; }
      // Ties go to the file path with fewer segments, e.g. pom.xml (1) before sub/pom.xml (2). If
      // either file path is null this step is skipped and the pair counts as equal. Pattern.quote
      // is needed because split takes a regex and the Windows separator is a backslash.
      if(o1.getFilePath() != null && o2.getFilePath() != null){
        String separator = Pattern.quote(File.separator);
        res = Integer.compare(o1.getFilePath().split(separator).length, o2.getFilePath().split(separator).length);
      }
      if(res != 0) { return res; }
      return 0;
    }
  }
  private static final PathComparator COMPARATOR = new PathComparator();

  public Evidence trim(Evidence evidence, int maxPaths) {
    List<EvidencePath> paths = new ArrayList<EvidencePath>(evidence.getEvidencePaths());
    // Items already within the cap are returned as they are, without building a copy.
    if(paths.isEmpty() || paths.size() <= maxPaths) {
      return evidence;
    } else {
      Evidence.Builder builder = new Evidence.Builder()
          .withByteCodeHash(evidence.getBytecodeHash())
          .withCoordinates(evidence.getCoordinates())
          .withEvidenceId(evidence.getEvidenceId())
          .withEvidenceType(evidence.getEvidenceType())
          .withLanguageType(evidence.getLanguage())
          .withSha1(evidence.getSha1())
          .withSha2(evidence.getSha2());
      // Sorting the copied list leaves the original evidence's paths untouched, and
      // Collections.sort is stable, so paths that rank equal keep their original order.
      Collections.sort(paths, COMPARATOR);
      builder.withEvidencePaths(paths.subList(0, Math.min(maxPaths, paths.size())));
      return builder.build();
    }
  }
}
