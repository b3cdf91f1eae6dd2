/*
 * Wraps a project's list of update advice, storing and returning the list reference exactly as
 * passed in.
 */
package com.obbevia.util.config;

import java.util.List;

/**
 * The update advice for a project's libraries.
 */
public class UpdateAdvisorReport {
  private final List<UpdateAdvice> updateAdvices;

  public UpdateAdvisorReport(List<UpdateAdvice> updateAdvices) {
    this.updateAdvices = updateAdvices;
  }

  public List<UpdateAdvice> getUpdateAdvices() {
    return updateAdvices;
  }
}
