/*
 * Asks an HTTP API which scan-tool version to use for a build system and graph generation. The
 * Builder reads the base URL from the environment once, when build is called. getGenerationVersion
 * fails with an IOException if that URL is missing or empty. Otherwise it sends a GET and returns
 * the trimmed UTF-8 body.
 */
package com.obbevia.api.client;

import com.obbevia.api.data.generation.BuildSystemClientType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Talks to the ObbeVia API whose base URL the environment variable OBBEVIA_API_URL gives.
 */
public class ObbeViaClient implements Client {
  public static final String API_URL_ENV = "OBBEVIA_API_URL";

  public static class Builder {
    public ObbeViaClient build() {
      // The variable is read here only, so changing it after build has no effect on this client.
      return new ObbeViaClient(System.getenv(API_URL_ENV));
    }
  }

  private final String baseUrl;

  private ObbeViaClient(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  @Override
  public String getGenerationVersion(BuildSystemClientType buildSystem, int generation) throws IOException {
    if (baseUrl == null || baseUrl.isEmpty()) {
      throw new IOException(API_URL_ENV + " is not set, so the ObbeVia API cannot be asked for the "
          + buildSystem + " generation version");
    }
    // Trailing slashes are stripped, so a base ending in "/" with MAVEN and 3 gives
    // <base>/generations/maven/3 with no doubled slash.
    URL url = new URL(String.format("%s/generations/%s/%d", baseUrl.replaceAll("/+$", ""),
        buildSystem.name().toLowerCase(Locale.ROOT), generation));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      int status = connection.getResponseCode();
      // Only 200 counts as success; any other status, including other 2xx codes, becomes an
      // IOException.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException(String.format("GET %s answered %d", url, status));
      }
      try (InputStream is = connection.getInputStream()) {
        return IOUtils.toString(is, StandardCharsets.UTF_8).trim();
      }
    } finally {
      // Runs on success, on a bad status and on a read failure alike.
      connection.disconnect();
    }
  }
}
