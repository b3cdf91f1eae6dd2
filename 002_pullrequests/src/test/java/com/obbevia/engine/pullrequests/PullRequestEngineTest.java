/*
 * Runs PullRequestEngine end to end. setUp makes a bare main repository under remotes, starts a
 * GitHubServer on PORT over that folder, and pushes a local project whose pom declares every
 * library in LIBRARIES at 1.0. Each test calls generate, which builds one advice to 1.1 and one
 * match per library and runs the engine with the given attributes. The pull requests the server
 * recorded, and the branches pushed into bare, are then inspected. PR_ON picks the level,
 * NO_BREAKING_UPDATES drops breaking updates, and IGNORE_CLOSED_PRS permits repeating a closed
 * pull request.
 */
package com.obbevia.engine.pullrequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.artifact.LibraryArtifactApiModel;
import com.obbevia.api.data.artifact.LibraryMatchWithArtifactsApiModel;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.EvidencePath;
import com.obbevia.api.data.evidence.LibraryInstanceModel;
import com.obbevia.api.data.evidence.LibraryModel;
import com.obbevia.api.data.git.MetaGit;
import com.obbevia.api.data.methods.InstanceVulnMethod;
import com.obbevia.engine.common.logging.NoopLogStream;
import com.obbevia.engine.pullrequests.git.GHRepositoryModifier;
import com.obbevia.stubs.github.GitHubServer;
import com.obbevia.util.config.UpdateAdvice;
import com.obbevia.util.config.UpdateAdvice.BuildBreakingState;
import com.obbevia.util.config.UpdateAdvisorReport;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PullRequestEngineTest {
  /**
   * Integer.getInteger returns null when the system property is absent; unboxing that null throws
   * while the class loads, so every test fails.
   */
  private static final int PORT = Integer.getInteger("github.stand-in.port");
  /**
   * Both the engine and the local clone's origin use this URL, so pushes reach bare through the
   * server.
   */
  private static final String REMOTE = "http://127.0.0.1:" + PORT + "/owner/repo.git";
  /** name, CVSS score, breaking, direct; lib-meth has a vulnerable method and no scored artifact. */
  private static final Object[][] LIBRARIES = {
      {"lib-high", 9.0, BuildBreakingState.NO, true}, {"lib-med", 5.0, BuildBreakingState.YES, true},
      {"lib-low", 2.0, BuildBreakingState.NO, true}, {"lib-meth", null, BuildBreakingState.NO, true},
      {"lib-trans", 9.0, BuildBreakingState.YES, false}};

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private GitHubServer gitHub;
  /**
   * bare is what the server serves as owner/repo; local is the working clone the engine edits and
   * branches from.
   */
  private File bare;
  private File local;

  /**
   * The -c user name and email let commits succeed without any global git identity. Output is
   * merged and trimmed, and a non-zero exit fails the test with that output.
   */
  static String git(File dir, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList("git", "-c", "user.name=t", "-c", "user.email=t@t"));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String out = IOUtils.toString(p.getInputStream(), "UTF-8");
    assertEquals(out, 0, p.waitFor());
    return out.trim();
  }

  @Before
  public void setUp() throws Exception {
    bare = new File(tmp.getRoot(), "remotes/owner/repo.git");
    bare.mkdirs();
    // The path under remotes matches owner/repo.git, and remotes is the folder handed to the
    // server, so REMOTE resolves to this repository.
    git(bare, "init", "-q", "--bare", "-b", "main");
    gitHub = new GitHubServer(PORT, new File(tmp.getRoot(), "remotes")).start();
    local = tmp.newFolder("local");
    StringBuilder pom = new StringBuilder("<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
        + "  <modelVersion>4.0.0</modelVersion>\n  <groupId>g</groupId>\n  <artifactId>app</artifactId>\n"
        + "  <version>1</version>\n  <dependencies>\n");
    // One dependency per library at version 1.0, the version the advice moves to 1.1.
    for (Object[] library : LIBRARIES) {
      pom.append("    <dependency>\n      <groupId>g</groupId>\n      <artifactId>").append(library[0])
          .append("</artifactId>\n      <version>1.0</version>\n    </dependency>\n");
    }
    Files.write(new File(local, "pom.xml").toPath(), pom.append("  </dependencies>\n</project>\n").toString().getBytes());
    // Commits the pom on main and pushes it, so the remote's main matches what the engine branches
    // from.
    git(local, "init", "-q", "-b", "main");
    git(local, "add", ".");
    git(local, "commit", "-q", "-m", "init");
    git(local, "remote", "add", "origin", REMOTE);
    git(local, "push", "-q", "origin", "main");
  }

  @After
  public void tearDown() {
    gitHub.stop();
  }

  /**
   * Every library gets advice to 1.1 with its row's breaking flag, and one pom.xml evidence path.
   * That path is empty for direct rows and holds g:parent for lib-trans, which Commons.isDirect
   * then treats as transitive. Each match has one instance, ref-<name>, and one artifact with the
   * row's score, so lib-meth's null score is severity None. The single vulnerable method refers to
   * ref-lib-meth, lib-meth's instance. The engine gets token tok and a NoopLogStream.
   */
  private PullRequestEngineResult generate(ImmutableMap<String, Object> attributes, boolean directOnly)
      throws PullRequestException {
    List<UpdateAdvice> advices = new ArrayList<>();
    List<LibraryMatchWithArtifactsApiModel> matches = new ArrayList<>();
    for (Object[] library : LIBRARIES) {
      Coordinates parent = new Coordinates.Builder().withCoordinates(new String[] {"g", "parent"}).withVersion("1").build();
      Evidence evidence = new Evidence.Builder()
          .withCoordinates(new Coordinates.Builder().withCoordinates(new String[] {"g", (String) library[0]})
              .withVersion("1.0").build())
          .withEvidencePath(new EvidencePath("pom.xml", null,
              (Boolean) library[3] ? Collections.<Coordinates>emptyList() : Arrays.asList(parent)))
          .build();
      advices.add(new UpdateAdvice(evidence, "1.1", (BuildBreakingState) library[2]));
      matches.add(new LibraryMatchWithArtifactsApiModel(evidence,
          new LibraryModel("id-" + library[0], Arrays.asList(new LibraryInstanceModel("ref-" + library[0]))),
          Collections.singleton(new LibraryArtifactApiModel((Double) library[1]))));
    }
    return new PullRequestEngine(new UpdateAdvisorReport(advices), matches,
        Arrays.asList(new InstanceVulnMethod("ref-lib-meth")), new MetaGit(local.getAbsolutePath(), URI.create(REMOTE)),
        attributes, "tok", new NoopLogStream(), directOnly).generate();
  }

  /** The libraries that the newest pull request's table lists. */
  private Set<String> librariesInNewestPull() {
    // Reads the body of the last pull request listed and collects each name written as `g:<name>`.
    // The TreeSet sorts them, so they compare stably with a fixed string.
    List<Map<String, Object>> pulls = gitHub.pulls("owner/repo");
    Matcher matcher = Pattern.compile("`g:([a-z-]+)`").matcher((String) pulls.get(pulls.size() - 1).get("body"));
    Set<String> names = new TreeSet<>();
    while (matcher.find()) {
      names.add(matcher.group(1));
    }
    return names;
  }

  @Test
  public void opensAPullRequestWithTheBumpedPomAndCleansUp() throws Exception {
    // Lower-case high is expected to work like HIGH. lib-high at 9.0 is High, so its table row and
    // pom bump must appear, while lib-med at 5.0 is Medium and must stay at 1.0.
    PullRequestEngineResult result = generate(ImmutableMap.of("PR_ON", "high"), false);

    assertTrue(result.getStatusMsg(), result.getGhPullRequest().isPresent());
    List<Map<String, Object>> pulls = gitHub.pulls("owner/repo");
    assertEquals(1, pulls.size());
    String body = (String) pulls.get(0).get("body");
    assertTrue(body, body.contains("| MAVEN | `g:lib-high` | 1.0 | 1.1 | No |"));
    // The body must contain a line that is an HTML comment holding 64 lowercase hex digits.
    assertTrue(body, Pattern.compile("(?m)^<!-- srcclr-pr-id-[0-9a-f]{64} -->$").matcher(body).find());
    assertEquals(pulls.get(0).get("html_url"), result.getGhPullRequest().get().getHtmlUrl().toString());
    assertTrue(result.getStatusMsg().endsWith((String) pulls.get(0).get("html_url")));

    // The head branch named by the pull request must exist in bare, holding the bumped pom.
    String branch = (String) ((Map<?, ?>) pulls.get(0).get("head")).get("ref");
    assertTrue(branch, branch.startsWith("obbevia-fix-"));
    String pushedPom = git(bare, "show", branch + ":pom.xml");
    assertTrue(pushedPom, pushedPom.contains("<artifactId>lib-high</artifactId>\n      <version>1.1</version>"));
    assertTrue(pushedPom, pushedPom.contains("<artifactId>lib-med</artifactId>\n      <version>1.0</version>"));
    // Afterwards the local clone has only main checked out and no uncommitted changes, so the
    // engine's work branch is not left behind locally.
    assertEquals("* main", git(local, "branch"));
    assertEquals("", git(local, "status", "--porcelain"));

    // Deleting the pushed branch through GHRepositoryModifier must leave bare with main alone.
    new GHRepositoryModifier(local, REMOTE, "owner/repo", "tok").deleteRemoteBranch(branch);
    assertEquals("main", git(bare, "branch", "--format=%(refname:short)"));
  }

  @Test(timeout = 60000)
  public void opensAPullRequestWhenGitListsMoreBranchesThanAPipeHolds() throws Exception {
    // Writes 3000 loose branch refs, each pointing at HEAD, straight into .git/refs/heads, so
    // listing branches prints more than a pipe buffer holds. The timeout turns a hang on that
    // output into a failure.
    String head = git(local, "rev-parse", "HEAD") + "\n";
    for (int i = 0; i < 3000; i++) {
      Files.write(new File(local, ".git/refs/heads/feature-branch-with-a-longer-name-" + i).toPath(), head.getBytes());
    }

    assertTrue(generate(ImmutableMap.of("PR_ON", "HIGH"), false).getGhPullRequest().isPresent());
  }

  @Test
  public void theSameChangesAgainOpenNoSecondPullRequestUnlessItWasClosedAndIgnored() throws Exception {
    // The first run opens a pull request; a second run with identical changes is expected to be
    // refused with the same-changes message.
    generate(ImmutableMap.of("PR_ON", "HIGH"), false);
    assertTrue(generate(ImmutableMap.of("PR_ON", "HIGH"), false).getStatusMsg()
        .contains("there are pull requests with the same changes"));
    // Setting the stored pull request's state to closed still blocks a repeat by default. Only
    // IGNORE_CLOSED_PRS true lets a second one open, giving two in total.
    gitHub.pulls("owner/repo").get(0).put("state", "closed");
    assertTrue(generate(ImmutableMap.of("PR_ON", "HIGH"), false).getStatusMsg()
        .contains("there are pull requests with the same changes"));

    assertTrue(generate(ImmutableMap.of("PR_ON", "HIGH", "IGNORE_CLOSED_PRS", "true"), false)
        .getGhPullRequest().isPresent());
    assertEquals(2, gitHub.pulls("owner/repo").size());
  }

  @Test
  public void prOnLevelsDirectOnlyAndNoBreakingUpdatesChooseTheLibraries() throws Exception {
    // NEVER, and an absent PR_ON, are expected to yield a status naming NEVER. An unknown level is
    // refused with ILLEGAL_ARG and a message listing the VulnLevels names in declaration order.
    assertTrue(generate(ImmutableMap.of("PR_ON", "NEVER"), false).getStatusMsg().contains("NEVER"));
    assertTrue(generate(ImmutableMap.of(), false).getStatusMsg().contains("NEVER"));
    try {
      generate(ImmutableMap.of("PR_ON", "SOMETIMES"), false);
      fail("expected an invalid PR_ON to be refused");
    } catch (PullRequestException ex) {
      assertEquals(PullRequestException.PullRequestExceptionType.ILLEGAL_ARG, ex.getPullRequestExceptionType());
      assertTrue(ex.getMessage(), ex.getMessage().contains("NEVER, METHODS, HIGH, MEDIUM, LOW"));
    }

    // Each row holds PR_ON, directOnly, NO_BREAKING_UPDATES and the expected sorted names. MEDIUM,
    // for example, takes lib-high and lib-trans at 9.0, lib-med at 5.0 and lib-meth for its
    // method, leaving out lib-low at 2.0. HIGH with directOnly drops lib-trans, whose path has a
    // parent. LOW without breaking updates drops lib-med and lib-trans, the two YES rows.
    String[][] cases = {
        {"METHODS", "false", "false", "[lib-meth]"},
        {"MEDIUM", "false", "false", "[lib-high, lib-med, lib-meth, lib-trans]"},
        {"LOW", "false", "false", "[lib-high, lib-low, lib-med, lib-meth, lib-trans]"},
        {"HIGH", "true", "false", "[lib-high, lib-meth]"},
        {"LOW", "false", "true", "[lib-high, lib-low, lib-meth]"}};
    for (String[] c : cases) {
      // Cases share one repository, so pull requests accumulate and the newest is read. Each
      // case's set differs from the ones before it, so none is refused as a repeat.
      PullRequestEngineResult result = generate(ImmutableMap.of("PR_ON", c[0], "NO_BREAKING_UPDATES", c[2]),
          Boolean.parseBoolean(c[1]));
      assertTrue(result.getStatusMsg(), result.getGhPullRequest().isPresent());
      assertEquals(Arrays.toString(c), c[3], librariesInNewestPull().toString());
    }
  }
}
