/*
 * Builds a Java dependency graph for a Gradle project by running the project's own gradlew wrapper
 * with an init script. The script is copied from the classpath resource /srcclrgraph.gradle. The
 * base class JsonComponentGraphNativeCollector drives collection. It calls
 * makeGraphBuildingProcess with a temporary graph path, which this class passes to the build in
 * the SRCCLR_GRAPH_LOCATION environment variable, and afterwards reads the graph file at that
 * path. systemIsReady and makeGraphBuildingProcess both require gradlew to exist and be executable
 * in the project root. No Gradle installed elsewhere on the system is looked up.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.TrimStrategy;
import com.obbevia.engine.component.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleNativeCollector extends JsonComponentGraphNativeCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(GradleNativeCollector.class);

    public GradleNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        // "Gradle" becomes the builder name in the base class's error messages, for example
        // "Gradle compilation failed".
        super(logStream, "Gradle", LanguageType.JAVA);
    }

    @Override
    public TrimStrategy getPreferredTrimStrategy() {
        return TrimStrategy.NEAREST;
    }
    
    @Override
    public String getName() {
        return "Gradle Native Collector";
    }

	@Override
	public boolean supports(String projectPath) {
    	// A wrapper script or a build.gradle directly in projectPath marks the project. A project
    	// with build.gradle but no gradlew is therefore accepted here and then rejected by
    	// systemIsReady.
    	return CollectorUtils.fileExistsWithinFolder(projectPath, "gradlew") ||
    			CollectorUtils.fileExistsWithinFolder(projectPath, "build.gradle");
	}

    @Override
    public boolean systemIsReady(File projectDir) {
        final String gradlewURL = "https://docs.gradle.org/current/userguide/gradle_wrapper.html";
        final String scriptName = "gradlew";
        final File gradlew = new File(projectDir, scriptName);
        // The message names the absolute gradlew path and project folder, so the user sees exactly
        // where the wrapper is expected.
        final String flavorText = String.format("Please run%n" +
                "  srcclr test --gradle%n" +
                "to confirm your system can build and scan Gradle projects%n%n" +
                "PLEASE NOTE: srcclr currently requires that \"%s\" exist (and is executable)%n" +
                "in the \"%s\" folder. See %s for more information.",
                gradlew.getAbsolutePath(), projectDir.getAbsolutePath(), gradlewURL);
        try {
            CollectorUtils.ensureExistsAndExecutable(gradlew, flavorText);
            return true;
        } catch (CollectionException e) {
            // A missing or non-executable wrapper is logged as fatal and reported as false rather
            // than thrown.
            logStream.logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, String.format("%n%s", e.getMessage()), "");
            return false;
        }
    }

    /** Creates a Gradle init script to aid in the collection process. This is a
     *  temporary file that's marked for deletion on program exit.
     *
     * @return File containing a gradle init script
     */
    private File generateInitScript() throws IOException, CollectionException {
        String initScriptContents;
        try (InputStream initScriptStream = GradleNativeCollector.class.getResourceAsStream("/srcclrgraph.gradle")) {
            // The script text is loaded from the classpath on each call and decoded as UTF-8.
            initScriptContents = IOUtils.toString(initScriptStream, Charsets.UTF_8);
        }

        // Each call writes a new file in the default temporary directory. It is removed only when
        // the JVM exits, not when the build finishes.
        File scriptFile = File.createTempFile("init-", ".gradle");
        scriptFile.deleteOnExit();
        try (
                OutputStream os = new FileOutputStream(scriptFile)
        ) {
            IOUtils.write(initScriptContents, os, Charsets.UTF_8);
        }

        return scriptFile;
    }

    @Override
    protected Process makeGraphBuildingProcess(String projectRootString, String graphFile) throws CollectionException, IOException {
        final File projectRoot = new File(projectRootString);
        final File gradlew = new File(projectRoot, "gradlew");
        // Checked again with empty remediation text, so a wrapper that disappeared after
        // systemIsReady gives a SYSTEM CollectionException before any process starts.
        CollectorUtils.ensureExistsAndExecutable(gradlew, "");

        File initScript = null;
        try {
            initScript = generateInitScript();
        } catch (IOException ex) {
            throw new CollectionException(CollectionErrorType.IO,
                "Couldn't create temporary init script: " + ex.getMessage()).initCause(ex);
        }

        List<String> commands = new ArrayList<>();
        commands.add(gradlew.getAbsolutePath());
        commands.add("--init-script");
        // Example command: /proj/gradlew --init-script /tmp/init-123.gradle projects, run with
        // /proj as the working directory.
        commands.add(initScript.toString());

        commands.add("projects");

        ProcessBuilder pb = new ProcessBuilder();
        // The base class's temporary graph path reaches the build through the environment, not the
        // command line.
        pb.environment().put("SRCCLR_GRAPH_LOCATION", graphFile);
        pb.directory(projectRoot);
        // Merged error output means the base class's single read of standard output captures
        // everything the build prints.
        pb.redirectErrorStream(true);
        pb.command(commands);

        Utils.logExecutable("Gradle Graph Building", commands, LOGGER, logStream);

        // The process is returned already started. The caller closes its input, drains its output
        // and waits for it.
        return pb.start();
    }
}
