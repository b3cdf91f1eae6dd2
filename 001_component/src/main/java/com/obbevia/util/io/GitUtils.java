/*
 * Runs git status --porcelain in a folder and reports whether it printed nothing, that is, whether
 * git sees no changed or untracked files.
 */
package com.obbevia.util.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public final class GitUtils {

  /**
   * @return true when `git status --porcelain` in dir prints nothing. A git that cannot be run,
   *     or fails, throws an UncheckedIOException.
   */
  public static boolean isRepoClean(File dir) {
    try {
      Process process = new ProcessBuilder("git", "status", "--porcelain")
          .directory(dir)
          .redirectErrorStream(true)
          .start();
      // Closing git's stdin keeps it from waiting for input.
      IOUtils.closeQuietly(process.getOutputStream());
      // Because stderr is merged, reading all output before waitFor keeps the pipe from filling,
      // and git's error text ends up in the exception message.
      String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
      int rc = process.waitFor();
      if (rc != 0) {
        throw new IOException("git status failed in " + dir + ": " + output);
      }
      return output.trim().isEmpty();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while running git status", e);
    }
  }

  private GitUtils() {
  }
}
