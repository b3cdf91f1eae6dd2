package com.obbevia.api.data.git;

import java.net.URI;

/**
 * A local clone and the remote repository it came from.
 */
public class MetaGit {
  private final String localPath;
  private final URI remote;

  public MetaGit(String localPath, URI remote) {
    this.localPath = localPath;
    this.remote = remote;
  }

  public String getLocalPath() {
    return localPath;
  }

  public URI getRemote() {
    return remote;
  }
}
