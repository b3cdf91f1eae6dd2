/*
 * Turns a pip requirements file into Python evidence. collect creates a temporary virtual
 * environment with python3, runs pip install on the requirements file there, then runs pip
 * inspect. The inspect JSON is read into Inspection, Installed and Metadata. buildGraph indexes
 * the installed packages by normalized name and by their file: path. addRequirements then walks
 * the requirements file and any -r includes, turning each line that names an installed package
 * into a direct Component. Its children come recursively from requires_dist, filtered by the
 * extras asked for and guarded against cycles. Utils.fromDependencyGraph converts the graph, and
 * the environment is deleted whether or not the scan succeeds.
 */
package com.obbevia.engine.component.collectors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.engine.common.Component;
import com.obbevia.engine.common.DependencyGraph;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.ComponentEngineBuilder;
import com.obbevia.engine.component.TrimStrategy;
import com.obbevia.engine.component.Utils;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component collection from a project with a pip requirements file. The requirements are installed
 * into a new virtual environment, and `pip inspect` there tells what got installed and what each
 * package requires.
 */
public class PIPNativeCollector implements NativeCollector {

  private static final Logger LOGGER = LoggerFactory.getLogger(PIPNativeCollector.class);

  /**
   * Resolved against the project folder whenever the attributes give no requirements file.
   */
  private static final String REQUIREMENTS_FILENAME = "requirements.txt";
  /** A requirement or requires_dist entry: the package's name or path, then the extras it asks for. */
  private static final Pattern REQUIREMENT = Pattern.compile("^([^\\s\\[;<>=!~(]+)\\s*(?:\\[([^\\]]*)\\])?");
  /** The options that name a nested requirements file, or mark a requirement as editable. */
  private static final Pattern INCLUDE = Pattern.compile("^(?:-r|--requirement)[\\s=]*(\\S+)");
  /**
   * Removes only the option itself, so "-e ./lib" leaves "./lib" for REQUIREMENT to read as a
   * path.
   */
  private static final Pattern EDITABLE = Pattern.compile("^(?:-e|--editable)[\\s=]*");
  /**
   * Captures each quoted extra name in a marker; for example, "extra == 'socks'" yields socks, and
   * double quotes work too.
   */
  private static final Pattern EXTRA = Pattern.compile("extra\\s*==\\s*['\"]([^'\"]*)['\"]");
  /**
   * A single mapper is shared by every collect call; only readValue is used on it.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Unknown keys in pip's output are ignored, and a missing "installed" key leaves the empty list,
   * so the graph has no directs.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class Inspection {
    @JsonProperty
    private List<Installed> installed = new ArrayList<>();
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class Installed {
    @JsonProperty
    private Metadata metadata;

    /**
     * Kept as a raw map because only its "url" entry is read.
     */
    @JsonProperty("direct_url")
    private Map<String, Object> directUrl;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class Metadata {
    @JsonProperty
    private String name;

    @JsonProperty
    private String version;

    /**
     * Defaults to empty when the key is absent, so such a package gets no children.
     */
    @JsonProperty("requires_dist")
    private List<String> requiresDist = new ArrayList<>();
  }

  private final LogStream logStream;
  private final ImmutableMap<String, Object> attributes;

  public PIPNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
    this.logStream = logStream;
    this.attributes = attributes;
  }

  @Override
  public TrimStrategy getPreferredTrimStrategy() {
    return TrimStrategy.NOOP;
  }

  @Override
  public String getName() {
    return "PIP Native Collector";
  }

  /** PIP_REQUIREMENTS_FILE, a path relative to the project folder, or else requirements.txt. */
  private String requirementsFile() {
    // Objects.toString falls back to requirements.txt when the key is absent or null; any other
    // value is used through its toString.
    return Objects.toString(attributes.get(ComponentEngineBuilder.PIP_REQUIREMENTS_FILE), REQUIREMENTS_FILENAME);
  }

  @Override
  public boolean supports(String projectPath) {
    // Returns false both for a missing path and for a directory with that name.
    return new File(projectPath, requirementsFile()).isFile();
  }

  @Override
  public boolean systemIsReady(File dir) {
    String flavorText = String
        .format("Please run:%n  srcclr test --pip%nto confirm that your system can build and "
            + "scan Python projects");
    // Returns true exactly when python3 resolves. Otherwise the failure message is logged as a
    // fatal ENGINE_CONFIGURATION event and false is returned.
    try {
      CollectorUtils.resolveExeOrThrow("python3", flavorText);
      return true;
    } catch (CollectionException e) {
      logStream
          .logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, e.getMessage(), "");
      return false;
    }
  }

  @Override
  public ImmutableSet<Evidence> collect(String projectRoot) throws CollectionException {
    File requirements = new File(projectRoot, requirementsFile());
    // Stays null until the directory exists, and deleteQuietly ignores null, so the finally block
    // is harmless when creation fails.
    File venv = null;
    try {
      venv = Files.createTempDirectory("pip-venv-").toFile();
      File python = CollectorUtils.resolveExeOrThrow("python3");
      List<String> venvCommands = Lists.newArrayList(python.getAbsolutePath(), "-m", "venv");
      // Only a Boolean TRUE lets pip see the base Python's packages.
      if (Objects.equals(Boolean.TRUE, attributes.get(ComponentEngineBuilder.SYSTEM_SITE_PACKAGES))) {
        venvCommands.add("--system-site-packages");
      }
      // The target folder goes last, after the optional flag.
      venvCommands.add(venv.getAbsolutePath());
      run("Python venv", venvCommands, projectRoot, "Couldn't create a virtual environment");

      // Uses the new environment's own pip, so packages are installed there rather than into the
      // base Python.
      String pip = new File(venv, "bin/pip").getAbsolutePath();
      // The requirements file is passed by absolute path, while pip itself runs in the project
      // root.
      run("PIP Install", Lists.newArrayList(pip, "install", "-r", requirements.getAbsolutePath()),
          projectRoot, "Couldn't complete PIP install");
      String inspection = runInspect(pip, projectRoot);

      String logMessage = "Building dependency graph";
      LOGGER.info(logMessage);
      logStream.log("com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION, logMessage);
      // The root is made real before path requirements are resolved against it; a root that
      // doesn't exist throws here and ends as an UNKNOWN error.
      DependencyGraph graph = buildGraph(Paths.get(projectRoot).toRealPath(), requirements.toPath(),
          MAPPER.readValue(inspection, Inspection.class));
      return Utils.fromDependencyGraph(LanguageType.PYTHON, graph);
    } catch (CollectionException ex) {
      // Rethrown unchanged, so PACKAGE_MANAGER failures keep the tool output attached to them.
      throw ex;
    } catch (InterruptedException ex) {
      throw new CollectionException(CollectionErrorType.IO,
          "The scan was interrupted while waiting for process completion.").initCause(ex);
    } catch (Exception ex) {
      // Covers JSON and file errors; the message can be null if the cause had none.
      throw new CollectionException(CollectionErrorType.UNKNOWN, ex.getMessage()).initCause(ex);
    } finally {
      // Deletes the environment recursively and ignores any failure, on every exit path.
      FileUtils.deleteQuietly(venv);
    }
  }

  /** Runs the command in the project root; a non-zero exit is a PACKAGE_MANAGER error with its output. */
  private void run(String name, List<String> commands, String root, String failMessage)
      throws Exception {
    Utils.logExecutable(name, commands, LOGGER, logStream);
    // Merging stderr into stdout means a single reader drains both streams, so neither pipe can
    // fill up and stall the process.
    Process process = new ProcessBuilder(commands).directory(new File(root))
        .redirectErrorStream(true).start();
    // Closing stdin gives the process end-of-input at once if it ever tries to read.
    IOUtils.closeQuietly(process.getOutputStream());
    // The output is read to the end before waitFor, for the same reason the streams were merged.
    String output = CollectorUtils.readAndLog(process.getInputStream(), logStream, LOGGER,
        "com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION);
    if (process.waitFor() != 0) {
      throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, failMessage, output);
    }
  }

  private String runInspect(String pip, String root) throws Exception {
    List<String> commands = Lists.newArrayList(pip, "inspect");
    Utils.logExecutable("PIP Inspect", commands, LOGGER, logStream);
    // The streams are not merged here, unlike in run.
    Process process = new ProcessBuilder(commands).directory(new File(root)).start();
    IOUtils.closeQuietly(process.getOutputStream());
    // Stderr is drained apart, so stdout holds only the JSON.
    Future<String> errorFuture = CollectorUtils.readAsync(process.getErrorStream(), logStream, LOGGER,
        "com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION);
    // stdout is read fully before waitFor, while the async reader drains stderr in parallel.
    String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      // errorFuture.get waits for that reader, so the exception carries pip's whole stderr.
      throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Couldn't complete PIP inspect",
          errorFuture.get());
    }
    return output;
  }

  /** pip compares names case-insensitively, with "-", "_" and "." alike. */
  private static String normalize(String name) {
    // For example, "Foo_Bar.baz" becomes "foo-bar-baz", and a run such as "a__b" collapses to
    // "a-b".
    return name.toLowerCase(Locale.ROOT).replaceAll("[-_.]+", "-");
  }

  /**
   * "security, socks" gives {security, socks}. With no brackets, list is null and the set holds
   * only the empty string.
   */
  private static Set<String> extras(String list) {
    Set<String> extras = new HashSet<>();
    for (String extra : Objects.toString(list, "").split(",")) {
      extras.add(normalize(extra.trim()));
    }
    return extras;
  }

  /**
   * Each package is found by its name and, when pip installed it from a file: URL (a wheel, a
   * folder, or an editable folder), by that path as well.
   */
  private static DependencyGraph buildGraph(Path root, Path requirements, Inspection inspection)
      throws Exception {
    // Name keys and path keys share one map. A later entry with the same normalized name
    // overwrites an earlier one.
    Map<String, Metadata> installed = new HashMap<>();
    for (Installed entry : inspection.installed) {
      installed.put(normalize(entry.metadata.name), entry.metadata);
      // A direct_url with no url key turns into the string "null", which fails the file: test
      // below.
      String url = entry.directUrl == null ? null : Objects.toString(entry.directUrl.get("url"));
      if (url != null && url.startsWith("file:")) {
        // Paths.get turns the URI into an absolute local path, the same form addRequirements
        // builds from the root.
        installed.put(Paths.get(URI.create(url)).toString(), entry.metadata);
      }
    }
    DependencyGraph.Builder builder = new DependencyGraph.Builder();
    // Starts with the configured file; its includes are reached through recursion.
    addRequirements(builder, root, requirements, installed);
    return builder.build();
  }

  private static void addRequirements(DependencyGraph.Builder builder, Path root, Path requirements,
      Map<String, Metadata> installed) throws Exception {
    for (String line : Files.readAllLines(requirements, StandardCharsets.UTF_8)) {
      Matcher include = INCLUDE.matcher(line.trim());
      // lookingAt anchors the option at the start of the trimmed line and ignores anything after
      // the path.
      if (include.lookingAt()) {
        // A nested file's requirements are direct too; its path is relative to the file naming it.
        addRequirements(builder, root, requirements.resolveSibling(include.group(1)), installed);
        continue;
      }
      // Removing the editable option first makes an editable line look like a plain path or name
      // requirement.
      String trimmed = EDITABLE.matcher(line.trim()).replaceFirst("");
      Matcher requirement = REQUIREMENT.matcher(trimmed);
      // Blank lines, comments and other options name no package.
      if (trimmed.startsWith("#") || trimmed.startsWith("-") || !requirement.lookingAt()) {
        // Skipped lines add nothing and raise no error.
        continue;
      }
      // pip resolves a path requirement against the folder it runs in, the project root.
      Metadata metadata = installed.get(root.resolve(requirement.group(1)).normalize().toString());
      // The path lookup comes first. For "Django[argon2]==4", group 1 is "Django", giving the key
      // <root>/Django; that key misses unless a file install had that path. The name lookup below
      // then finds "django".
      if (metadata == null) {
        metadata = installed.get(normalize(requirement.group(1)));
      }
      // A requirement that pip didn't install is left out without error. Each direct starts its
      // own empty path set.
      if (metadata != null) {
        builder.withDirect(component(metadata, extras(requirement.group(2)), installed,
            requirements.getFileName().toString(), new HashSet<String>()));
      }
    }
  }

  private static Component component(Metadata metadata, Set<String> extras,
      Map<String, Metadata> installed, String filename, Set<String> path) {
    String key = normalize(metadata.name);
    // path holds the normalized names on the chain from the direct down to this package.
    path.add(key);
    Component.Builder builder = new Component.Builder(new Coordinates.Builder()
        .withCoordinateType(CoordinateType.PYPI)
        .withCoordinate1(metadata.name)
        .withVersion(metadata.version)
        .build()).withFilename(filename);
    for (String requirement : metadata.requiresDist) {
      // Only markers that mention extra are filtered. A marker such as python_version is kept
      // whether it holds or not, and the installed map decides.
      int marker = requirement.indexOf(';');
      // Requirements of an extra are installed only when the extra is asked for.
      if (marker >= 0 && requirement.substring(marker).contains("extra")
          && !askedFor(requirement.substring(marker), extras)) {
        // "PySocks>=1.5.6; extra == 'socks'" is skipped unless socks was asked for on the parent's
        // requirement.
        continue;
      }
      Matcher matcher = REQUIREMENT.matcher(requirement);
      // A line the pattern can't read gives a null name; HashMap.get(null) returns null, so that
      // requirement is dropped.
      String name = matcher.lookingAt() ? normalize(matcher.group(1)) : null;
      Metadata child = installed.get(name);
      // A package already on the path from the direct would recurse forever.
      if (child != null && !path.contains(name)) {
        // The child's extras come from its own requirement's brackets. The filename stays that of
        // the requirements file that listed the direct.
        builder.withDirect(component(child, extras(matcher.group(2)), installed, filename, path));
      }
    }
    // Removing the name once its subtree is done lets a package shared by two branches appear
    // under both parents.
    path.remove(key);
    return builder.build();
  }

  private static boolean askedFor(String marker, Set<String> extras) {
    Matcher extra = EXTRA.matcher(marker);
    // Returns true as soon as any quoted extra in the marker is in the set. For example, "extra ==
    // 'socks' or extra == 'all'" with {all} gives true.
    while (extra.find()) {
      if (extras.contains(normalize(extra.group(1)))) {
        return true;
      }
    }
    return false;
  }
}
