/*
 * Supplies the line-count file visitor for Groovy sources, passing it the .groovy extension,
 * directory names to skip (target, test, examples) and this class's logger.
 */
package com.obbevia.engine.component.linecount;

import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GroovyLineCount {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroovyLineCount.class);
    private static final ImmutableSet<String> IGNORED_DIRS = ImmutableSet.of("target", "test", "examples");
    private static final String GROOVY_FILE_EXTENSION = ".groovy";


    static LineCountFileVisitor getFileVisitor(){
        return new LineCountFileVisitor(GROOVY_FILE_EXTENSION, IGNORED_DIRS, LOGGER);
    }
}
