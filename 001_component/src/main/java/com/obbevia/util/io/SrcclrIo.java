package com.obbevia.util.io;

import java.io.File;

import javax.annotation.Nullable;

public final class SrcclrIo {

  /**
   * @return the absolute path of the first executable regular file of that name in the PATH's
   *     folders, or null when there is none.
   */
  @Nullable
  public static String resolveExecutable(String name) {
    String path = System.getenv("PATH");
    if (path == null) {
      return null;
    }
    for (String folder : path.split(File.pathSeparator)) {
      if (folder.isEmpty()) {
        continue;
      }
      File candidate = new File(folder, name);
      if (candidate.isFile() && candidate.canExecute()) {
        return candidate.getAbsolutePath();
      }
    }
    return null;
  }

  private SrcclrIo() {
  }
}
