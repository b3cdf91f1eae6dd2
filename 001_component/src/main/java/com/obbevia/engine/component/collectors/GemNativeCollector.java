/*
 * Collects Ruby dependency evidence by parsing a project's Gemfile.lock into a dependency graph
 * and turning that graph into evidence. collect runs `bundle install` first when the lock file
 * cannot be read or the FORCE_BUNDLE_INSTALL attribute is Boolean.TRUE. If that install fails, it
 * falls back to an existing readable lock file. supports and systemIsReady use
 * CollectorUtils.fileExistsWithinFolder, which matches file names case-insensitively. Every
 * failure reaches callers as a CollectionException whose CollectionErrorType says whether the
 * system, the package manager, I/O or something unknown failed.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.base.Strings;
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
import com.obbevia.engine.component.gem.GemfileDotLock;
import com.obbevia.engine.component.gem.GemfileDotLockParser;
import com.obbevia.util.io.SrcclrIo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GemNativeCollector implements NativeCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(GemNativeCollector.class);
    private static final String GEMFILE_LOCK = "Gemfile.lock";
    private static final String GEMFILE = "Gemfile";
    private final LogStream logStream;
    /**
     * Settings given at construction; collect reads only the FORCE_BUNDLE_INSTALL key from them.
     */
    private final ImmutableMap<String, Object> attributes;

    public GemNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        this.logStream = logStream;
        this.attributes = attributes;
    }

    @Override
    public TrimStrategy getPreferredTrimStrategy() {
        return TrimStrategy.NOOP;
    }
    
    @Override
    public String getName() {
        return "Gem Native Collector";
    }

    @Override
	public boolean supports(String projectPath) {
    	// Gemfile or Gemfile.lock must be a direct child of projectPath. If projectPath is not a
    	// listable directory, listFiles returns null and that check is false.
    	return CollectorUtils.fileExistsWithinFolder(projectPath, GEMFILE) ||
    			CollectorUtils.fileExistsWithinFolder(projectPath, GEMFILE_LOCK);
    }

    @Override
    public boolean systemIsReady(File dir) {
        // An existing lock file is enough to scan, so in that case no bundle executable is
        // required.
        if (CollectorUtils.fileExistsWithinFolder(dir.getAbsolutePath(), GEMFILE_LOCK)) {
            return true;
        }
        try {
            resolveBundleExeOrThrow();
            return true;
        } catch (CollectionException e) {
            // The message already carries the remediation text. The problem is logged as a fatal
            // configuration issue and reported as not ready instead of thrown.
            logStream.logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, String.format("%n%s", e.getMessage()), "");
            return false;
        }
    }

    @Override
    public ImmutableSet<Evidence> collect(String projectRoot) throws CollectionException {
        ImmutableSet.Builder<Evidence> builder = new ImmutableSet.Builder<>();
        File lockFile = new File(projectRoot, GEMFILE_LOCK);
        // Only a Boolean TRUE value forces the install. A missing key gives null, and that, a
        // "true" string or any other value leaves it off.
        boolean forceBundleInstall = Objects.equals(Boolean.TRUE, attributes.get("FORCE_BUNDLE_INSTALL"));

        try {
            // Example: a readable lock file with no force flag skips bundle install entirely. An
            // unreadable lock file, or the flag set, runs it.
            if ((!lockFile.canRead()) || forceBundleInstall) {
                try {
                    createLockFile(projectRoot);
                } catch (CollectionException ex) {
                    // only keep going if there's something we can use
                    if (!lockFile.canRead()) {
                        // With no readable lock file there is nothing to parse, so the install
                        // failure is passed on with its original type and message.
                        throw ex;
                    }
                    LOGGER.warn("***** Could not run 'bundle install', attempting to scan using the existing Gemfile" +
                            ".lock *****");
                }
            }

            // The same lockFile is parsed whether it was just written by bundle install or already
            // existed.
            DependencyGraph graph = gemfileDotLockToGraph(lockFile);
            builder.addAll(Utils.fromDependencyGraph(LanguageType.RUBY, graph));
        } catch (CollectionException ex) {
            // CollectionException is rethrown as it is so its error type survives. The next catch
            // wraps every other exception as UNKNOWN.
            throw ex;
        } catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.UNKNOWN, ex.getMessage()).initCause(ex);
        }

        return builder.build();
    }

    private DependencyGraph gemfileDotLockToGraph(File lockFile) throws CollectionException {
        String lockFileContents = null;
        try (InputStream fin = new FileInputStream(lockFile)) {
            // No charset is given, so the platform default encoding decodes the file.
            lockFileContents = IOUtils.toString(fin);
            LOGGER.info("Found {}, using it for evidence collection", lockFile.getName());
            GemfileDotLockParser parser = new GemfileDotLockParser(lockFileContents);
            parser.parse();
            GemfileDotLock dotLock = parser.getLockFile();
            return dotLock.graph();
        } catch (Exception ex) {
            // lockFileContents is still null if reading failed, so the file text is attached only
            // when the parser itself failed.
            throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER,
                    "An error occurred while parsing Gemfile.lock: " + ex.getMessage(), lockFileContents).initCause(ex);
        }
    }

    private void createLockFile(String projectRoot) throws CollectionException {
        File bundleFile = resolveBundleExeOrThrow();

        // The process runs in projectRoot, so the relative vendor/bundle install path lands inside
        // the project.
        List<String> commands = Lists
                .newArrayList(bundleFile.getAbsolutePath(), "install", "--path", "vendor/bundle");

        Utils.logExecutable("Bundle Install", commands, LOGGER, logStream);
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(new File(projectRoot));
        pb.command(commands);
        // Standard error is merged into standard output, so one readAndLog call drains all output.
        // Reading it fully before waitFor keeps the child from stalling on a full pipe.
        pb.redirectErrorStream(true);
        String output;
        int retValue;
        try {
            Process process = pb.start();
            // Closing the child's stdin makes any prompt see end of input instead of waiting
            // forever.
            IOUtils.closeQuietly(process.getOutputStream());
            output = CollectorUtils.readAndLog(process.getInputStream(), logStream, LOGGER,
                  "com.srcclr.evidence.pacakge", Stage.EVIDENCE_COLLECTION);
            retValue = process.waitFor();
        } catch (InterruptedException ex) {
            throw new CollectionException(CollectionErrorType.IO, "The scan was interrupted while waiting for process completion.")
                    .initCause(ex);
        } catch (Exception ex) {
            throw new CollectionException(CollectionErrorType.IO, "An I/O error happened while running Bundler", ex.getMessage());
        }

        // A non-zero exit becomes a PACKAGE_MANAGER error carrying the combined output of the run.
        if (retValue != 0) {
            throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Bundle install failed", output);
        }
    }

    /**
     * Looks bundle up through SrcclrIo.resolveExecutable with messages of its own. Only canExecute
     * is checked, and it is also false for a file that does not exist.
     */
    private File resolveBundleExeOrThrow() throws CollectionException {
        final String exeName = "bundle";
        final String cannotFindExe = String.format("Cannot find the \"%s\" executable on the PATH%n", exeName);
        final String flavorText = String.format("Please run:%n  srcclr test --gem%nto confirm that srcclr can build and scan Gem projects");
        final String cannotFindError = String.format("%s%n%s%n", cannotFindExe, flavorText);
        final String bundlePath = SrcclrIo.resolveExecutable(exeName);
        if (Strings.isNullOrEmpty(bundlePath)) {
            // The message joins the not-found line and the remediation text with platform line
            // separators.
            throw new CollectionException(CollectionErrorType.SYSTEM, cannotFindError);
        }

        final File bundleFile = new File(bundlePath);
        if (!bundleFile.canExecute()) {
            final String fullPathname = bundleFile.getAbsolutePath();
            final String cannotExecFileMsg = String.format("Cannot use \"%s\" because it is not executable%n", fullPathname);
            throw new CollectionException(CollectionErrorType.SYSTEM, String.format("%s%n%s%n", cannotExecFileMsg, flavorText));
        }
        return bundleFile;
    }
}
