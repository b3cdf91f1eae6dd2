/*
 * Carries the outcome of a pull request generation run: an optional pull request plus a status
 * message. The message is fixed at build time, and a null message is stored as an empty string via
 * `trimToEmpty`.
 */
package com.obbevia.engine.pullrequests;

import com.google.common.base.Optional;

import org.apache.commons.lang3.StringUtils;
import org.kohsuke.github.GHPullRequest;

public class PullRequestEngineResult {

  public static class Builder {
    private GHPullRequest ghPullRequest;
    private String statusMsg;

    public Builder withGHPullRequest(GHPullRequest ghPullRequest) {
      this.ghPullRequest = ghPullRequest;
      return this;
    }

    public Builder withStatusMsg(String statusMsg) {
      this.statusMsg = statusMsg;
      return this;
    }

    public PullRequestEngineResult build() {
      return new PullRequestEngineResult(this);
    }
  }

  private final GHPullRequest ghPullRequest;
  private final String statusMsg;

  private PullRequestEngineResult(PullRequestEngineResult.Builder builder) {
    ghPullRequest = builder.ghPullRequest;
    statusMsg = StringUtils.trimToEmpty(builder.statusMsg);
  }

  public Optional<GHPullRequest> getGhPullRequest() {
    // Returns an absent Guava `Optional` when the run created no pull request.
    return Optional.fromNullable(ghPullRequest);
  }

  public String getStatusMsg() {
    return statusMsg;
  }
}
