/*
 * Collects JavaScript dependency evidence by producing a dependency tree as text and passing it to
 * NPMTreeParser. collect first tries getShrinkwrapFile, which returns the contents of
 * npm-shrinkwrap.json or null. On null it falls back to getPackageJsonFile, which runs npm install
 * and then npm ls --json --all in the project root and returns the listing. The file name given to
 * the parser tells it which of the two formats it is reading. systemIsReady follows the same
 * choice: a shrinkwrap file makes npm unnecessary, otherwise npm must resolve.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.engine.common.DependencyGraph;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.TrimStrategy;
import com.obbevia.engine.component.Utils;
import com.obbevia.engine.component.natives.parsing.NPMTreeParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component collection from a project rooted at the path provided. Detects npm-shrinkwrap.json if
 * one is provided and uses it to build the dependency graph. If no shrinkwrap file is provided
 * attempts to run `npm install` and `npm list` to get the dependency tree.
 */
public class NPMNativeCollector implements NativeCollector {

  /** Which dependencies of package.json npm lists: all, production only, or development only. */
  public enum Scope {
    NONE,
    PROD,
    DEV
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(NPMNativeCollector.class);

  private static final String SHRINKWRAP_FILENAME = "npm-shrinkwrap.json";
  private static final String PACKAGE_FILENAME = "package.json";
  private final LogStream logStream;

  public NPMNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
    this.logStream = logStream;
  }

  @Override
  public TrimStrategy getPreferredTrimStrategy() {
    return TrimStrategy.NOOP;
  }

  @Override
  public String getName() {
    return "NPM Native Collector";
  }

  @Override
  public boolean supports(String projectPath) {
    // Either file alone is enough for this collector to accept the project.
    return CollectorUtils.fileExistsWithinFolder(projectPath, PACKAGE_FILENAME)
            || CollectorUtils.fileExistsWithinFolder(projectPath, SHRINKWRAP_FILENAME);
  }

  @Override
  public boolean systemIsReady(File dir) {
    String flavorText = String
            .format("Please run:%n  srcclr test --npm%nto confirm that your system can build and "
                    + "scan NodeJS projects");
    // The shrinkwrap path reads the file directly without npm, so readiness needs no executable
    // when that file is present.
    if (CollectorUtils.fileExistsWithinFolder(dir.getAbsolutePath(), SHRINKWRAP_FILENAME)) {
      return true;
    } else {
      try {
        CollectorUtils.resolveExeOrThrow("npm", flavorText);
        return true;
      } catch (CollectionException e) {
        logStream
                .logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, e.getMessage(),
                        "");
        return false;
      }
    }
  }

  @Override
  public ImmutableSet<Evidence> collect(final String projectRoot) throws CollectionException {

    ImmutableSet.Builder<Evidence> builder = new ImmutableSet.Builder<>();
    try {
      String filename = SHRINKWRAP_FILENAME;
      String tree = getShrinkwrapFile(projectRoot);
      // Null means there is no readable shrinkwrap file. A read failure throws instead, so a
      // broken shrinkwrap never falls back to npm.
      if (tree == null) {
        filename = PACKAGE_FILENAME;
        tree = getPackageJsonFile(projectRoot);
      }
      String logMessage = "Building dependency graph";
      LOGGER.info(logMessage);
      logStream.log("com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION, logMessage);

      // filename tells the parser whether tree holds shrinkwrap JSON or npm ls output.
      DependencyGraph graph = NPMTreeParser.parse(filename, tree);
      builder.addAll(Utils.fromDependencyGraph(LanguageType.JS, graph));
    }
    catch (CollectionException ex)
    {
      // A CollectionException keeps its own error type; only other failures are wrapped as
      // UNKNOWN, with the original kept as the cause.
      throw ex;
    }
    catch (Exception ex) {
      throw new CollectionException(CollectionErrorType.UNKNOWN, ex.getMessage()).initCause(ex);
    }

    return builder.build();
  }

  private String getPackageJsonFile(final String root) throws CollectionException {

    LOGGER.info("package.json found, using it for evidence collection");
    File npmPath = CollectorUtils.resolveExeOrThrow("npm");
    // Install must finish before the listing so that npm ls sees the installed dependency tree.
    runInstall(root, npmPath);

    return runList(root, npmPath);
  }

  private String getShrinkwrapFile(final String root) throws CollectionException {

    try {
      File shrinkwrapFile = new File(root, SHRINKWRAP_FILENAME);
      // A missing path, a directory or an unreadable file all return null rather than failing.
      if (!shrinkwrapFile.canRead() || !shrinkwrapFile.isFile()) {
        return null;
      }

      LOGGER.info("npm-shrinkwrap.json found, using it for evidence collection");

      try (InputStream stream = new FileInputStream(shrinkwrapFile)) {
        return IOUtils.toString(stream);
      }
    } catch (Exception ex) {
      throw new CollectionException(CollectionErrorType.IO
              , String.format("Couldn't read %s: %s", SHRINKWRAP_FILENAME, ex.getMessage())).initCause(ex);
    }
  }

  private void runInstall(String root, File npmExe) throws CollectionException {
    List<String> commands = Lists.newArrayList(npmExe.getAbsolutePath(), "install", "--save");
    Utils.logExecutable("NPM Install", commands, LOGGER, logStream);
    ProcessBuilder pb = new ProcessBuilder();
    pb.directory(new File(root));
    pb.command(commands);
    pb.redirectErrorStream(true);

    try {
      Process process = pb.start();
      // Closing stdin means npm sees end of input at once, so it cannot block waiting on input.
      IOUtils.closeQuietly(process.getOutputStream());
      // Standard error is merged into this stream, so one read drains all output before waitFor.
      // The text is then passed along with the failure raised on a non-zero exit.
      String output = CollectorUtils.readAndLog(process.getInputStream(), this.logStream, LOGGER,
              "com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION);

      if (process.waitFor() != 0) {
        throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Couldn't complete NPM install", output);
      }
    } catch (CollectionException ex) {
      throw ex;
    } catch (InterruptedException ex) {
      // An interruption is reported as an IO error, kept separate from npm failures.
      throw new CollectionException(CollectionErrorType.IO
              , "The scan was interrupted while waiting for process completion.").initCause(ex);
    } catch (Exception ex) {
      throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER
              , "Couldn't complete NPM install: " + ex.getMessage()).initCause(ex);
    }
  }

  private String runList(String root, File npmExe) throws CollectionException {
    // --all asks npm for the full tree, including transitive dependencies, not only the top-level
    // ones.
    List<String> commands = Lists.newArrayList(npmExe.getAbsolutePath(), "ls", "--json", "--all");
    Utils.logExecutable("NPM List", commands, LOGGER, logStream);
    ProcessBuilder pb = new ProcessBuilder();
    pb.directory(new File(root));
    pb.command(commands);
    // Standard error stays separate so that warnings do not mix into the JSON read from standard
    // output.
    pb.redirectErrorStream(false);
    String error = null;

    try {
      Process process = pb.start();
      IOUtils.closeQuietly(process.getOutputStream());
      // Standard error is collected asynchronously while standard output is read here, so both
      // pipes are drained together.
      Future<String> errorFuture = CollectorUtils.readAsync(process.getErrorStream(), this.logStream, LOGGER,
              "com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION);
      String output = CollectorUtils.readAndLog(process.getInputStream(), this.logStream, LOGGER,
              "com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION);

      // The exit code of 'npm ls --json --all' is not checked
      process.waitFor();
      // Waiting on the Future after the process ends makes sure standard error has been fully read
      // before the method returns.
      error = errorFuture.get();

      return output;
    } catch (InterruptedException ex) {
      throw new CollectionException(CollectionErrorType.IO
              , "The scan was interrupted while waiting for process completion.").initCause(ex);
    } catch (Exception ex) {
      throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER,
    		  "Couldn't complete NPM install: " + ex.getMessage(), error).initCause(ex);
    }
  }
}
