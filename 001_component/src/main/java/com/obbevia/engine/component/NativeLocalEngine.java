/*
 * Runs collection over one project root. Each collector that supports the root collects evidence,
 * which is trimmed according to that collector's preferred strategy and merged into one result.
 * Lines of code are then counted, and the tree is checked for class files. Line counting and the
 * class-file check are best effort: their failures are logged and the result is still built.
 * Exceptions from a collector are not caught here, so one failing collector ends the whole collect
 * call.
 */
package com.obbevia.engine.component;

import com.google.common.collect.ImmutableSet;
import com.obbevia.engine.common.ClassFileVisitor;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.collectors.NativeCollector;
import com.obbevia.engine.component.linecount.LineCounter;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeLocalEngine implements ComponentEngine {
  private static final Logger LOGGER = LoggerFactory.getLogger(NativeLocalEngine.class);

  private final ImmutableSet<NativeCollector> collectors;
  private final LogStream logStream;
  private final String projectRoot;
  private final EvidenceTrimmer trimmer;

  public NativeLocalEngine(String projectRoot,
                           ImmutableSet<NativeCollector> collectors,
                           LogStream logStream,
                           int maxPaths) {
    this.projectRoot = projectRoot;
    this.collectors = collectors;
    this.logStream = logStream;
    // The path cap is fixed per engine; a value below 1 disables trimming for every collector.
    this.trimmer = new EvidenceTrimmer(maxPaths);
  }

  @Override
  public String getName() {
    return "Native Local Engine";
  }

  @Override
  public CollectionResult collect() throws CollectionException {
    CollectionResult.Builder resultBuilder = new CollectionResult.Builder();
    for (NativeCollector collector : collectors) {
      // Support is checked again at collect time, so a collector that no longer supports the root
      // is skipped.
      if(collector.supports(projectRoot)) {
        logStream.log("com.srcclr.evidence.start", Stage.EVIDENCE_COLLECTION, "Scanning with " + collector.getName());
        resultBuilder.withEvidence(
            trimmer.trim(
                collector.collect(projectRoot), collector.getPreferredTrimStrategy()
            )
        );
      }
    }
    // Any exception from line counting is logged and swallowed, which leaves the result's line
    // count null.
    try {
      logStream.log("com.srcclr.evidence.line.counting.start", Stage.LINE_COUNTING, "Begin counting lines of code");
      resultBuilder.withLineCount(LineCounter.countLOC(projectRoot, logStream));
      logStream.log("com.srcclr.evidence.line.counting.end", Stage.LINE_COUNTING, "Done counting lines of code");
    } catch (Exception ex) {
      logStream.log("com.srcclr.evidence.line.counting.issue", Stage.LINE_COUNTING, "Couldn't count lines of code: " + ex.getMessage());
      LOGGER.info("Couldn't count lines of code", ex);
    }
    logStream.log("com.srcclr.evidence.end", Stage.EVIDENCE_COLLECTION, "Evidence collection completed.");

    resultBuilder.withMethodsSupported(isMethodsSupported());

    return resultBuilder.build();
  }

  /**
   * Walks the whole project tree with ClassFileVisitor and returns true when at least one class
   * file is found. Any error during the walk is logged and yields false, so method support is
   * reported as off instead of failing collection.
   */
  private boolean isMethodsSupported() {
    try {
      ClassFileVisitor visitor = new ClassFileVisitor();
      Files.walkFileTree(Paths.get(projectRoot), visitor);
      return !visitor.getClassFiles().isEmpty();
    } catch (Exception ex) {
      logStream.log("com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION, "Unable to determine vulnerable methods support, skipping");
      LOGGER.error("Couldn't scan for class files", ex);
    }
    return false;
  }

}
