/*
 * Collects, while Files.walkFileTree drives it, the path of each regular file whose name ends in
 * ".class"; call getClassFiles once the walk is done.
 */
package com.obbevia.engine.common;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers every .class file of the tree it walks.
 */
public class ClassFileVisitor extends SimpleFileVisitor<Path> {
  private final List<Path> classFiles = new ArrayList<>();

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
    // The suffix test is case-sensitive, so "A.CLASS" is skipped, as is any entry the attributes
    // report as non-regular.
    if (attrs.isRegularFile() && file.getFileName().toString().endsWith(".class")) {
      classFiles.add(file);
    }
    return FileVisitResult.CONTINUE;
  }

  public List<Path> getClassFiles() {
    return classFiles;
  }
}
