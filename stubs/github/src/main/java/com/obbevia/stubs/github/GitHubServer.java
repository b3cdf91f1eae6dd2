// Stand-in for GitHub, which these machines cannot reach. It answers the REST calls that the
// pull-request engine makes through github-api (get a repository, list and create pull requests;
// pull requests are kept in memory) and serves the bare repositories of one folder over git's smart
// HTTP by handing the requests to `git http-backend`.
package com.obbevia.stubs.github;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: GitHubServer PORT REPOSITORY_FOLDER. The repository owner/name is the bare repository
 * REPOSITORY_FOLDER/owner/name.git; its API is http://127.0.0.1:PORT/repos/owner/name and its git
 * URL http://TOKEN@127.0.0.1:PORT/owner/name.git.
 */
public class GitHubServer {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Pattern REPO = Pattern.compile("^/repos/([^/]+)/([^/]+)(/pulls)?/?$");
  private static final Pattern GIT = Pattern.compile("^/[^/]+/[^/]+\\.git/.*");

  private final File root;
  private final HttpServer server;
  private final String baseUrl;
  private final Map<String, List<Map<String, Object>>> pulls = new ConcurrentHashMap<>();

  public GitHubServer(int port, File root) throws IOException {
    this.root = root;
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", this::handle);
  }

  public GitHubServer start() {
    server.start();
    return this;
  }

  /** The live list of a repository's pull requests, oldest first. */
  public synchronized List<Map<String, Object>> pulls(String fullName) {
    return pulls.computeIfAbsent(fullName, k -> new ArrayList<>());
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    GitHubServer server = new GitHubServer(Integer.parseInt(args[0]), new File(args[1])).start();
    System.out.println("GitHub stand-in on " + server.baseUrl + " serving " + args[1]);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Matcher matcher = REPO.matcher(path);
      if (GIT.matcher(path).matches()) {
        git(exchange);
      } else if (matcher.matches() && new File(root, matcher.group(1) + "/" + matcher.group(2) + ".git").isDirectory()) {
        String owner = matcher.group(1);
        String name = matcher.group(2);
        if (matcher.group(3) == null) {
          respond(exchange, 200, repository(owner, name));
        } else if ("POST".equals(exchange.getRequestMethod())) {
          respond(exchange, 201, createPull(owner, name, MAPPER.readValue(exchange.getRequestBody(), Map.class)));
        } else {
          respond(exchange, 200, listPulls(owner + "/" + name, query(exchange)));
        }
      } else {
        respond(exchange, 404, Map.of("message", "Not Found"));
      }
    } catch (RuntimeException | IOException e) {
      respond(exchange, 500, Map.of("message", String.valueOf(e.getMessage())));
    } finally {
      exchange.close();
    }
  }

  private Map<String, Object> repository(String owner, String name) {
    Map<String, Object> repo = new LinkedHashMap<>();
    // GitHub assigns repository ids; here the id is the hash of owner/name with the sign bit
    // cleared, so it stays the same across restarts.
    repo.put("id", (owner + "/" + name).hashCode() & 0x7fffffff);
    repo.put("name", name);
    repo.put("full_name", owner + "/" + name);
    repo.put("owner", Map.of("login", owner));
    repo.put("url", baseUrl + "/repos/" + owner + "/" + name);
    repo.put("html_url", baseUrl + "/" + owner + "/" + name);
    repo.put("clone_url", baseUrl + "/" + owner + "/" + name + ".git");
    return repo;
  }

  private synchronized Map<String, Object> createPull(String owner, String name, Map<?, ?> request) {
    String fullName = owner + "/" + name;
    List<Map<String, Object>> list = pulls(fullName);
    // Unlike GitHub, where id is a global value apart from number, both are the list size plus
    // one. A second pull for the same head and base is added here, where GitHub refuses it with
    // 422.
    int number = list.size() + 1;
    Map<String, Object> pull = new LinkedHashMap<>();
    pull.put("id", number);
    pull.put("number", number);
    pull.put("state", "open");
    pull.put("title", request.get("title"));
    pull.put("body", request.get("body"));
    pull.put("head", Map.of("ref", request.get("head")));
    pull.put("base", Map.of("ref", request.get("base")));
    pull.put("url", baseUrl + "/repos/" + fullName + "/pulls/" + number);
    pull.put("html_url", baseUrl + "/" + fullName + "/pull/" + number);
    list.add(pull);
    return pull;
  }

  /** The pull requests filtered by state (open, closed or all; open when not given) and base. */
  private synchronized List<Map<String, Object>> listPulls(String fullName, Map<String, String> query) {
    // GitHub also filters by head and honours sort and paging parameters; this stub ignores every
    // parameter but state and base.
    String state = query.getOrDefault("state", "open");
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> pull : pulls(fullName)) {
      boolean stateMatches = "all".equals(state) || state.equals(pull.get("state"));
      boolean baseMatches = !query.containsKey("base") || query.get("base").equals(((Map<?, ?>) pull.get("base")).get("ref"));
      if (stateMatches && baseMatches) {
        result.add(pull);
      }
    }
    return result;
  }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> query = new LinkedHashMap<>();
    String raw = exchange.getRequestURI().getQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(kv[0], kv.length > 1 ? kv[1] : "");
      }
    }
    return query;
  }

  private static void respond(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = MAPPER.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** Runs `git http-backend` as a CGI program and relays its answer. */
  private void git(HttpExchange exchange) throws IOException {
    ProcessBuilder pb = new ProcessBuilder("git", "http-backend").redirectError(ProcessBuilder.Redirect.DISCARD);
    Map<String, String> env = pb.environment();
    env.put("GIT_PROJECT_ROOT", root.getAbsolutePath());
    env.put("GIT_HTTP_EXPORT_ALL", "1");
    env.put("PATH_INFO", exchange.getRequestURI().getPath());
    env.put("QUERY_STRING", exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
    env.put("REQUEST_METHOD", exchange.getRequestMethod());
    // With a fixed REMOTE_USER, http-backend accepts pushes whatever token the URL carries,
    // whereas GitHub rejects bad credentials.
    env.put("REMOTE_USER", "stand-in");
    env.put("REMOTE_ADDR", "127.0.0.1");
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    env.put("CONTENT_TYPE", contentType == null ? "" : contentType);
    String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
    if (encoding != null) {
      env.put("HTTP_CONTENT_ENCODING", encoding);
    }
    Process process = pb.start();
    Thread feeder = new Thread(() -> {
      try (InputStream in = exchange.getRequestBody(); OutputStream out = process.getOutputStream()) {
        in.transferTo(out);
      } catch (IOException ignored) {
        // git stopped reading; its answer says why.
      }
    });
    feeder.start();
    byte[] output = process.getInputStream().readAllBytes();
    int status = 200;
    int bodyStart = 0;
    String head = new String(output, StandardCharsets.ISO_8859_1);
    int end;
    while ((end = head.indexOf('\n', bodyStart)) >= 0) {
      String line = head.substring(bodyStart, end).trim();
      bodyStart = end + 1;
      if (line.isEmpty()) {
        break;
      }
      String[] header = line.split(":\\s*", 2);
      if (header[0].equalsIgnoreCase("Status")) {
        status = Integer.parseInt(header[1].substring(0, 3));
      } else if (header.length == 2) {
        exchange.getResponseHeaders().add(header[0], header[1]);
      }
    }
    int length = output.length - bodyStart;
    exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
    exchange.getResponseBody().write(output, bodyStart, length);
  }
}
