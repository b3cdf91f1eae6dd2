package com.obbevia.engine.component;

import com.obbevia.api.data.evidence.CollectionErrorType;

/**
 * A scan that could not be done: its error type, a message, and the output of the tool that
 * failed, where there is one.
 */
public class CollectionException extends Exception {

  private static final long serialVersionUID = 1L;

  private final CollectionErrorType errorType;
  private final String output;

  public CollectionException(CollectionErrorType errorType, String message) {
    this(errorType, message, null);
  }

  public CollectionException(CollectionErrorType errorType, String message, String output) {
    super(message);
    this.errorType = errorType;
    this.output = output;
  }

  /**
   * Returns this type instead of Throwable so a cause can be attached inside a throw expression
   * and the result thrown directly.
   */
  @Override
  public CollectionException initCause(Throwable t) {
    super.initCause(t);
    return this;
  }

  public CollectionErrorType getErrorType() {
    return errorType;
  }

  public String getOutput() {
    return output;
  }
}
