package com.obbevia.engine.common.logging;

/**
 * Receives the progress events of an engine, for a caller to show or record.
 */
public interface LogStream {
  void log(String event, Stage stage, String message);

  void logFatal(String event, Stage stage, String message, String details);
}
