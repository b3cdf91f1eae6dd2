/*
 * Runs one scan from the command line. A first argument that looks like a remote git address is
 * cloned into a fresh temporary folder, and the remaining KEY=VALUE arguments become engine
 * attributes. The result is printed as each evidence's coordinates with its file and dependency
 * paths, then the line count and method support. Missing arguments exit with 2, and a failed
 * collection exits with 1.
 */
package com.obbevia.example;

import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.CollectionResult;
import com.obbevia.engine.component.ComponentEngineBuilder;
import com.obbevia.engine.component.git.GitCloner;

import java.io.File;
import java.nio.file.Files;

/**
 * Scans a project folder, or a git URL cloned first into a new temporary folder, and prints what
 * the scan found. Usage: Scan FOLDER_OR_GIT_URL [KEY=VALUE ...]
 */
public class Scan {
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: Scan FOLDER_OR_GIT_URL [KEY=VALUE ...]");
      System.exit(2);
    }
    String project = args[0];
    // Anything containing "://" or in scp form such as git@host:repo counts as remote; any other
    // string is used as a local path unchanged.
    if (project.contains("://") || project.startsWith("git@")) {
      File folder = Files.createTempDirectory("scan-").toFile();
      new GitCloner.GitCloneBuilder(project).withDestinationFolder(folder).build().exec();
      project = folder.getAbsolutePath();
    }
    ImmutableMap.Builder<String, Object> attributes = ImmutableMap.builder();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      String value = pair.length > 1 ? pair[1] : "";
      // The split stops at the first '=', so "a=b=c" gives key a with value "b=c", and a bare
      // "flag" gives an empty string; only exactly "true" or "false" become Booleans. A repeated
      // key makes attributes.build() throw.
      attributes.put(pair[0], value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
    }
    try {
      CollectionResult result = new ComponentEngineBuilder()
          .withProjectPath(project)
          .withAttributes(attributes.build())
          .build()
          .collect();
      for (Evidence evidence : result.getEvidence()) {
        System.out.println(evidence.getCoordinates());
        for (EvidencePath path : evidence.getEvidencePaths()) {
          System.out.println("  " + path.getFilePath() + " via " + path.getDependencyPath());
        }
      }
      System.out.println("Lines of code: " + result.getLineCount());
      System.out.println("Methods supported: " + result.isMethodsSupported());
    } catch (CollectionException ex) {
      System.out.println(ex.getErrorType() + ": " + ex.getMessage());
      System.exit(1);
    }
  }
}
