package com.obbevia.engine.component.linecount;

import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the visitor for .js files, with node_modules, test and examples as the ignored directory
 * names.
 */
class JavascriptLineCount {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavascriptLineCount.class);
    private static final ImmutableSet<String> IGNORED_DIRS = ImmutableSet.of("node_modules", "test", "examples");
    private static final String JAVASCRIPT_FILE_EXTENSION = ".js";


    static LineCountFileVisitor getFileVisitor(){
        return new LineCountFileVisitor(JAVASCRIPT_FILE_EXTENSION, IGNORED_DIRS, LOGGER);
    }
}
