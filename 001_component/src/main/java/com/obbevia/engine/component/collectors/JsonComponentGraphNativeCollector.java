/*
 * Runs an external build that writes a component graph to a temporary file, then converts that
 * file into evidence tagged with the configured language. Subclasses supply only the started
 * process, through makeGraphBuildingProcess. They may change what a non-zero exit does through
 * handleNonZeroProcessExit. collect owns the temporary file for its whole life: the file is
 * deleted if no process comes back, and again after reading whether it succeeds or fails. The
 * build's output is logged line by line and kept, so it can be attached to the failures that carry
 * it.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableSet;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.Utils;
import com.srcclr.sdk.ComponentGraphContainer;
import com.srcclr.sdk.ComponentGraphSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JsonComponentGraphNativeCollector implements NativeCollector {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(JsonComponentGraphNativeCollector.class);

    protected final LogStream logStream;
    /**
     * Appears only in error messages.
     */
    private final String builderName;
    /**
     * Tags every evidence item built from the generated graphs.
     */
    private final LanguageType language;

    public JsonComponentGraphNativeCollector(LogStream logStream, String builderName, LanguageType language) {
        this.logStream = logStream;
        this.builderName = builderName;
        this.language = language;
    }

    @Override
    public ImmutableSet<Evidence> collect(String projectRoot) throws CollectionException {
        File graphFile = null;
        try {
            // A new file for each call, so concurrent collect calls on one instance never share a
            // graph path.
            graphFile = File.createTempFile("graph-", ".json");
        } catch (IOException ex) {
            throw new CollectionException(CollectionErrorType.IO,
                "Couldn't create a temporary graph file: " + ex.getMessage()).initCause(ex);
        }

        Process process = null;
        try {
            // A CollectionException from the subclass passes out unchanged. Only IOException is
            // wrapped, as IO, with the builder name added.
            process = makeGraphBuildingProcess(projectRoot, graphFile.toString());
        } catch (IOException ex) {
            throw new CollectionException(CollectionErrorType.IO,
                "Couldn't execute " + builderName + ": " + ex.getMessage()).initCause(ex);
        } finally {
            // A build that did not start leaves no graph to read.
            if (process == null) {
                FileUtils.deleteQuietly(graphFile);
            }
        }

        String output = null;
        try {
            // Stdin is closed so the build cannot block on input. Stdout is read to its end before
            // waitFor.
            IOUtils.closeQuietly(process.getOutputStream());
            output = CollectorUtils.readAndLog(process.getInputStream(), logStream, LOGGER,
                    "com.srcclr.evidence.compilation", Stage.EVIDENCE_COLLECTION);
            int result = process.waitFor();
            if (result != 0) {
                LOGGER.error("Encountered errors while collecting component information.");
                // After a failed run the error stream is logged too. When the subclass merged
                // error output, as the Gradle collector does, this stream is already empty.
                CollectorUtils.readAndLog(process.getErrorStream(), logStream, LOGGER,
                        "com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION);
                // The default throws. An override that returns normally lets the graph file be
                // read anyway.
                handleNonZeroProcessExit(result, output);
            }

            // Process generated component graphs, which come in the format
            // described by SDK (com.srcclr.sdk.*).
            ComponentGraphContainer graphs;
            try (InputStream is = new FileInputStream(graphFile)) {
                graphs = ComponentGraphSerializer.read(is);
            } catch (IOException ex) {
                throw new CollectionException(CollectionErrorType.IO,
                    "Couldn't read generated graph file: " + ex.getMessage()).initCause(ex);
            }

            // Example: a container holding two graphs yields evidence from both, with equal
            // evidence items collapsed by ImmutableSet.copyOf.
            return ImmutableSet.copyOf(Utils.fromComponentGraphs(language, graphs.getGraphs()));
        } catch (CollectionException ex) {
            // Rethrown as it is so the type chosen above or by the override is kept instead of
            // becoming UNKNOWN.
            throw ex;
        } catch (InterruptedException ex) {
            // The output read so far is attached. The interrupt is not passed on as a cause, but the
            // thread keeps its interrupted status, and the build is stopped.
            Thread.currentThread().interrupt();
            process.destroy();
            throw new CollectionException(CollectionErrorType.IO,
                "An error occurred while waiting for the build to finish: " + ex.getMessage(), output);
        } catch (Exception ex) {
            // Any other failure, such as a runtime exception while converting graphs, becomes
            // UNKNOWN with just its message.
            throw new CollectionException(CollectionErrorType.UNKNOWN, ex.getMessage());
        } finally {
            // Runs on success and on every failure after the process started.
            FileUtils.deleteQuietly(graphFile);
        }
    }

    /**
     * Unless overridden, a non-zero exit from the process
     * results in an exception.
     */
    protected void handleNonZeroProcessExit(int exitCode, String output) throws CollectionException{
        // Subclasses receive the exit code and the full captured output. Returning normally makes
        // collect go on to read the graph file.
        throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, builderName + " compilation failed", output);
    }

    /**
     * Must return a started process that writes its graph to graphFile. Throwing here stops
     * collection, and collect then deletes the temporary file.
     */
    protected abstract Process makeGraphBuildingProcess(String projectRootString, String graphFile) throws CollectionException, IOException;
}
