package com.obbevia.scm.core;

/**
 * Credentials for a source control host, handed in by the library's caller. A token, when there is
 * one, is used instead of the username and password.
 */
public interface SCMAuth {
  String getAuthToken();

  String getUsername();

  String getPassword();
}
