/*
 * Collects, during a file tree walk, the regular files whose names end in one extension, and
 * prunes every subtree below the start whose folder name is ignored. The first directory an
 * instance sees is taken as the walk's start and is never pruned, so a project folder that itself
 * has an ignored name is still searched. Found paths pile up in one list, read through getFiles.
 */
package com.obbevia.engine.component.linecount;

import com.google.common.collect.ImmutableSet;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Gathers the regular files that end in one extension, skipping every directory below the start
 * whose name is one of the ignored ones.
 */
class LineCountFileVisitor extends SimpleFileVisitor<Path> {
    private final String extension;
    private final ImmutableSet<String> ignoredDirs;
    private final Logger logger;
    private final List<Path> files = new ArrayList<>();
    /**
     * Set on the first preVisitDirectory call and never reset, so only the first directory an
     * instance sees is exempt from pruning.
     */
    private boolean started;

    LineCountFileVisitor(String extension, ImmutableSet<String> ignoredDirs, Logger logger) {
        this.extension = extension;
        this.ignoredDirs = ignoredDirs;
        this.logger = logger;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        if (!started) {
            started = true;
            return FileVisitResult.CONTINUE;
        }
        Path name = dir.getFileName();
        if (name != null && ignoredDirs.contains(name.toString())) {
            logger.debug("Skipping {}", dir);
            return FileVisitResult.SKIP_SUBTREE;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        // The suffix match is case-sensitive: with ".js", a file named "a.JS" is not collected.
        if (attrs.isRegularFile() && file.getFileName().toString().endsWith(extension)) {
            files.add(file);
        }
        return FileVisitResult.CONTINUE;
    }

    List<Path> getFiles() {
        return files;
    }
}
