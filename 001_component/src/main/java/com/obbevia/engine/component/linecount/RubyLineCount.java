package com.obbevia.engine.component.linecount;

import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the visitor for .rb files, with vendor, test and examples as the ignored directory
 * names.
 */
class RubyLineCount {
    private static final Logger LOGGER = LoggerFactory.getLogger(RubyLineCount.class);
    private static final ImmutableSet<String> IGNORED_DIRS = ImmutableSet.of("vendor", "test", "examples");
    private static final String RUBY_FILE_EXTENSION = ".rb";


    static LineCountFileVisitor getFileVisitor(){
        return new LineCountFileVisitor(RUBY_FILE_EXTENSION, IGNORED_DIRS, LOGGER);
    }
}
