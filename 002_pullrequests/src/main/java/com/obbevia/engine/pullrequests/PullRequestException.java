/*
 * A checked exception that carries one category from a fixed enum plus a message, so handlers can
 * branch on the kind of failure instead of parsing text.
 */
package com.obbevia.engine.pullrequests;

public class PullRequestException extends Exception {

  private static final long serialVersionUID = 949186652135242090L;

  public enum PullRequestExceptionType {
    GUIDANCE_RETRIEVAL,
    ILLEGAL_ARG,
    GIT_PROC,
    GIT_API
  }

  private final PullRequestExceptionType pullRequestExceptionType;

  public PullRequestException(PullRequestExceptionType pullRequestExceptionType, String message) {
    super(message);
    this.pullRequestExceptionType = pullRequestExceptionType;
  }

  /**
   * The covariant return keeps the chained call typed as PullRequestException, so callers can
   * write throw new PullRequestException(...).initCause(e) in one expression.
   */
  @Override
  public PullRequestException initCause(Throwable t) {
    super.initCause(t);
    return this;
  }

  public PullRequestExceptionType getPullRequestExceptionType() {
    return pullRequestExceptionType;
  }
}
