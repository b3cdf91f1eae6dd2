package com.obbevia.engine.component.git;

/**
 * A clone that failed. The message carries git's output.
 */
public class GitCloneException extends Exception {

  private static final long serialVersionUID = 1L;

  public GitCloneException(String message) {
    super(message);
  }

  public GitCloneException(String message, Throwable cause) {
    super(message, cause);
  }
}
