// Stand-in for the ObbeVia API server, which cannot be had. It answers only what ObbeViaClient asks:
// GET /generations/{build system}/{generation}, with the version that it was started with for that
// build system. Anything else gets 404.
package com.obbevia.stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: ObbeViaApiServer PORT BUILD_SYSTEM=VERSION ..., for example 8090 maven=1.0.0; then set
 * OBBEVIA_API_URL=http://127.0.0.1:PORT for the engine.
 */
public class ObbeViaApiServer {
  private static final Pattern GENERATION = Pattern.compile("^/generations/([^/]+)/(\\d+)$");

  private final HttpServer server;
  private final Map<String, String> versions;

  public ObbeViaApiServer(int port, Map<String, String> versions) throws IOException {
    this.versions = versions;
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public ObbeViaApiServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> versions = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      versions.put(pair[0].toLowerCase(), pair[1]);
    }
    new ObbeViaApiServer(Integer.parseInt(args[0]), versions).start();
    System.out.println("ObbeVia API stand-in on http://127.0.0.1:" + args[0] + " answering " + versions);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Matcher matcher = GENERATION.matcher(exchange.getRequestURI().getPath());
      String version = matcher.matches() && "GET".equals(exchange.getRequestMethod())
          ? versions.get(matcher.group(1)) : null;
      byte[] body = (version == null ? "Not Found" : version).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
    } finally {
      exchange.close();
    }
  }
}
