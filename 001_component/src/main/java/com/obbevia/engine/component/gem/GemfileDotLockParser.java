package com.obbevia.engine.component.gem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Bundler's lock format. Sections start at column 0. GEM, GIT and PATH hold two-space
 * "key: value" lines, such as "  remote: ...", then "  specs:", a four-space "name (version)" line
 * per gem and, under it, six-space "dependency" or "dependency (constraints)" lines. DEPENDENCIES
 * holds two-space "name", "name (constraints)" or "name!" lines. Every other section, such as
 * PLATFORMS or CHECKSUMS, is skipped with its lines. Any other line is an error. A spec's version
 * is what stands before its first "-"; the rest, if any, is the gem's platform.
 */
public class GemfileDotLockParser {
  private static final Pattern SOURCE_OPTION = Pattern.compile("^  [a-z_]+:( .*)?$");
  private static final Pattern SPEC = Pattern.compile("^    (\\S+) \\((\\S+)\\)$");
  private static final Pattern SPEC_DEPENDENCY = Pattern.compile("^      (\\S+)( \\(.*\\))?$");
  private static final Pattern DEPENDENCY = Pattern.compile("^  ([^\\s!]+)!?( \\(.*\\))?$");

  private enum Section { SOURCE, DEPENDENCIES, SKIPPED }

  private final String contents;
  private GemfileDotLock lockFile;

  public GemfileDotLockParser(String contents) {
    this.contents = contents;
  }

  /**
   * @throws IllegalArgumentException for a line that fits none of the lock's forms.
   */
  public void parse() {
    Map<String, GemfileDotLock.Spec> specs = new LinkedHashMap<>();
    List<String> dependencies = new ArrayList<>();
    Section section = null;
    String specName = null;
    List<String> specDependencies = null;
    int lineNumber = 0;
    for (String line : contents.split("\r?\n")) {
      lineNumber++;
      if (line.trim().isEmpty()) {
        continue;
      }
      if (!line.startsWith(" ")) {
        switch (line.trim()) {
          case "GEM":
          case "GIT":
          case "PATH":
            section = Section.SOURCE;
            break;
          case "DEPENDENCIES":
            section = Section.DEPENDENCIES;
            break;
          default:
            section = Section.SKIPPED;
        }
        continue;
      }
      if (section == Section.SKIPPED) {
        continue;
      }
      Matcher matcher;
      if (section == Section.SOURCE && (matcher = SPEC.matcher(line)).matches()) {
        specName = matcher.group(1);
        specDependencies = new ArrayList<>();
        String[] versionAndPlatform = matcher.group(2).split("-", 2);
        specs.put(specName, new GemfileDotLock.Spec(specName, versionAndPlatform[0],
            versionAndPlatform.length > 1 ? versionAndPlatform[1] : null, specDependencies));
      } else if (section == Section.SOURCE && specName != null
          && (matcher = SPEC_DEPENDENCY.matcher(line)).matches()) {
        specDependencies.add(matcher.group(1));
      } else if (section == Section.SOURCE && SOURCE_OPTION.matcher(line).matches()) {
        specName = null;
      } else if (section == Section.DEPENDENCIES && (matcher = DEPENDENCY.matcher(line)).matches()) {
        dependencies.add(matcher.group(1));
      } else {
        throw invalid(lineNumber, line);
      }
    }
    lockFile = new GemfileDotLock(specs, dependencies);
  }

  private static IllegalArgumentException invalid(int lineNumber, String line) {
    return new IllegalArgumentException(String.format("Unexpected line %d: '%s'", lineNumber, line));
  }

  public GemfileDotLock getLockFile() {
    return lockFile;
  }
}
