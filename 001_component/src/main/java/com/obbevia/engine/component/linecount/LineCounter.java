/*
 * Totals the number of lines across the source files collected by the Java, Ruby, JavaScript and
 * Groovy file visitors under a project root.
 */
package com.obbevia.engine.component.linecount;

import com.google.common.collect.Sets;
import com.obbevia.engine.common.logging.LogStream;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineCounter {

    private final static Logger LOGGER = LoggerFactory.getLogger(LineCounter.class);

    /**
     * Walks the whole tree from projectRoot once per visitor, then adds up the line counts of the
     * files that visitor collected. The HashSet gives no fixed visiting order, but the sum does
     * not depend on it. A file that cannot be decoded in the platform default charset makes
     * readAllLines throw, and that IOException propagates to the caller.
     */
    public static long countLOC(final String projectRoot, LogStream logStream) throws IOException {
        long count = 0;

        final Set<LineCountFileVisitor> fileVisitors = Sets.newHashSet(
                JavaLineCount.getFileVisitor(), RubyLineCount.getFileVisitor(), JavascriptLineCount.getFileVisitor(),
                GroovyLineCount.getFileVisitor());

        for (final LineCountFileVisitor lineCountFileVisitor : fileVisitors) {
            Files.walkFileTree(Paths.get(projectRoot), lineCountFileVisitor);
            for (final Path path : lineCountFileVisitor.getFiles()) {
                count += Files.readAllLines(path, Charset.defaultCharset()).size();
            }
        }
        return count;
    }
}
