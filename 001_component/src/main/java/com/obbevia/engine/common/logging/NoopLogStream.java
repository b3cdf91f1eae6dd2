/*
 * A LogStream that drops every event, for callers that need no progress output.
 */
package com.obbevia.engine.common.logging;

/**
 * Discards every event.
 */
public class NoopLogStream implements LogStream {
  @Override
  public void log(String event, Stage stage, String message) {
  }

  @Override
  public void logFatal(String event, Stage stage, String message, String details) {
  }
}
