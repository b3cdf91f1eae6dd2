/*
 * Supplies the line-count file visitor for Java sources, passing it the .java extension, directory
 * names to skip (target, test, examples) and this class's logger.
 */
package com.obbevia.engine.component.linecount;

import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JavaLineCount {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavaLineCount.class);
    private static final ImmutableSet<String> IGNORED_DIRS = ImmutableSet.of("target", "test", "examples");
    private static final String JAVA_FILE_EXTENSION = ".java";


    static LineCountFileVisitor getFileVisitor(){
        return new LineCountFileVisitor(JAVA_FILE_EXTENSION, IGNORED_DIRS, LOGGER);
    }
}
