package com.obbevia.engine.pullrequests.git;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.obbevia.engine.pullrequests.PullRequestException;
import com.obbevia.util.io.GitUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.kohsuke.github.GHIssueState;
import org.kohsuke.github.GHPullRequest;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for GHRepository and git cli. NOTE: code in this class relies heavily on
 * parameters provided. No defensive programming. Use with caution.
 */
public class GHRepositoryModifier {

  private static final Logger LOGGER = LoggerFactory.getLogger(GHRepositoryModifier.class);
  /**
   * The id sits inside an HTML comment, so the marker stays hidden in the rendered pull request
   * body. For example, id abc becomes "<!-- srcclr-pr-id-abc -->".
   */
  private static final String PR_HASH_FORMAT = "<!-- srcclr-pr-id-%s -->";
  /**
   * (?m) makes ^ and $ match at each line, so the marker must stand alone on its own line, with
   * only surrounding whitespace allowed.
   */
  private static final String PR_HASH_IN_BODY_REGEX_FORMAT = "(?m)^\\s*%s\\s*$";

  private static final String GIT = "git";

  private final File projectDir;
  private final String repoRemoteUrl;
  private final GHRepository ghRepository;
  private final String accessToken;

  /**
   * Constructor for project build in projectDir, with remote url repoRemoteUrl. repoRemoteUrl must
   * be in https and for the repo: fullRepoName. fullRepoName is owner/reponame of the repo under remote
   * url: repoRemoteUrl and accessToken is the github access token used to create instances of
   * {@link org.kohsuke.github.GitHub}
   *
   * @param projectDir project root directory
   * @param repoRemoteUrl github repo remote url in https
   * @param fullRepoName github repoName in a owner/reponame format
   * @param accessToken github access token used to create instances of {@link
   *     org.kohsuke.github.GitHub}
   * @throws PullRequestException PR failed error
   */
  public GHRepositoryModifier(
      @Nonnull File projectDir,
      @Nonnull String repoRemoteUrl,
      @Nonnull String fullRepoName,
      @Nonnull String accessToken)
      throws PullRequestException {
    // Checked before connecting because the token is needed both for the GitHub API and for the
    // push URL.
    if (accessToken.isEmpty()) {
      throw new PullRequestException(
          PullRequestException.PullRequestExceptionType.ILLEGAL_ARG,
          "A github access token is needed for pull requests to work.");
    }
    GitHub gitHub;
    try {
      gitHub = GitHubBuilder.fromEnvironment().withOAuthToken(accessToken).build();
      this.projectDir = projectDir;
      this.accessToken = accessToken;
      // Create url with token so we can push.
      this.repoRemoteUrl = createRemoteURLWithCredentials(repoRemoteUrl, accessToken);
      // Throws IOException if repo not found.
      this.ghRepository = gitHub.getRepository(fullRepoName);
      LOGGER.debug("projectDir: {}", this.projectDir);
      LOGGER.debug("instantiated github repo instance. fullRepoName: {}", fullRepoName);
    } catch (IOException e) {
      throw new PullRequestException(PullRequestException.PullRequestExceptionType.GIT_API, e.getMessage())
          .initCause(e.getCause());
    }
  }

  /**
   * Get list of {@code GHPullRequests} opened by ObbeVia (based on pullRequestHash stored in pr
   * body) with same base branch. Closed pull requests are left out if ignoreClosedPRs is set.
   *
   * @param baseBranch base branch for pull request
   * @param ignoreClosedPRs only query open pull requests
   * @return list of pull requests opened with the same base branch
   * @throws PullRequestException PR failed error
   */
  public List<GHPullRequest> getPullRequestsByObbeViaWithSameBaseBranch(
      @Nonnull String baseBranch, boolean ignoreClosedPRs) throws PullRequestException {

    // ALL also returns closed and merged pull requests.
    GHIssueState state = ignoreClosedPRs ? GHIssueState.OPEN : GHIssueState.ALL;
    LOGGER.debug("querying github for pull requests with state: {}", state);

    List<GHPullRequest> ghPullRequests =
        ghRepository.queryPullRequests().state(state).base(baseBranch).list().asList();

    List<GHPullRequest> results = new ArrayList<>(ghPullRequests.size());

    // ".+" is put into the regex unquoted, so this matches a marker with any non-empty id. It
    // selects every pull request this tool opened, whatever its id.
    Pattern pattern = getPRHashStringSearchPatternInBody(".+");

    for (GHPullRequest ghPullRequest : ghPullRequests) {
      String body = ghPullRequest.getBody();
      // A pull request with no description has no marker and is skipped.
      if (body == null) {
        continue;
      }
      Matcher matcher = pattern.matcher(body);
      if (matcher.find()) {
        results.add(ghPullRequest);
      }
    }

    return results;
  }

  /**
   * Checks out branch in the project directory, creating it if isNew is set.
   *
   * @param branchName branch we want to check out.
   * @param isNew is this a new branch that we're creating?
   * @return name of the current branch before the checkout
   * @throws PullRequestException PR failed error
   */
  public String checkoutBranchInProjectDir(@Nonnull String branchName, boolean isNew) throws PullRequestException {

    // Read before the checkout so the caller gets back the branch it can return to later.
    String basedOffBranch = getCurrentBranch();

    List<String> commands = Lists.newArrayList(GIT, "checkout");

    if (isNew) {
      LOGGER.debug("creating and checking out to new branch: {}", branchName);
      commands.add("-b");
    } else {
      LOGGER.debug("checking out to branch: {}", branchName);
    }

    commands.add(branchName);

    String message = String.format("Error while checking out to branch '%s' in project directory.", branchName);
    throwWithMessageIfError(message, launchGitProcessInProjectDir(projectDir, commands));

    return basedOffBranch;
  }

  /**
   * Get active branch in the project directory.
   * @return current branch's name
   * @throws PullRequestException PR failed error
   */
  public String getCurrentBranch() throws PullRequestException {
    List<String> commands = Lists.newArrayList(GIT, "branch");

    Pair<Integer, List<String>> rcAndStdOut = launchGitProcessInProjectDir(projectDir, commands);
    throwWithMessageIfError("Error getting current branch.", rcAndStdOut);

    String currentBranch = null;
    // "git branch" marks the active branch with a leading "*". For example, "* main" gives "main".
    // If no line is starred, for example in a repository with no commits, this throws below.
    for (String line : rcAndStdOut.getRight()) {
      if (line.startsWith("*")) {
        currentBranch = line.substring(1).trim();
        break;
      }
    }

    if (currentBranch == null) {
      throw new PullRequestException(PullRequestException.PullRequestExceptionType.GIT_PROC,
          "Unable to find a current branch.");
    }

    return currentBranch;
  }


  /**
   * If the repository in projectDir is dirty, commits the changes in the current branch.
   *
   * @param commitMessage will be used as the commit message for the branch.
   * @param filesChanged list of files impacted by the commit
   * @return whether commit was performed.
   * @throws PullRequestException PR failed error
   */
  public boolean commitChangesInCurrentBranch(@Nonnull String commitMessage, @Nonnull List<File> filesChanged) throws PullRequestException {

    // When the repository is clean, nothing is staged or committed and false is returned.
    if (GitUtils.isRepoClean(projectDir)) {
      LOGGER.debug("{} is clean repo. No changes to be committed.", projectDir);
      return false;
    }

    List<String> stagingCommands = Lists.newArrayList(GIT, "add");
    // Git runs with projectDir as its working directory, so the paths are made relative to it. For
    // example, /p/pom.xml under /p becomes "pom.xml". Path.relativize throws if one path is
    // absolute and the other is relative.
    stagingCommands.addAll(getRelativePaths(projectDir, filesChanged));

    throwWithMessageIfError("Error staging changes.", launchGitProcessInProjectDir(projectDir, stagingCommands));
    LOGGER.debug("changes in project staged.");

    // The message is its own argument and no shell is involved, so spaces and quotes need no
    // escaping.
    List<String> commitCommands = Lists.newArrayList(GIT, "commit", "-m", commitMessage);

    throwWithMessageIfError("Error staging changes.", launchGitProcessInProjectDir(projectDir, commitCommands));
    LOGGER.debug("changes in project committed.");

    return true;
  }


  /**
   * Push the current branch to upstream and set upstream remote.
   *
   * @throws PullRequestException PR failed error
   */
  public void pushCurrentBranchAndSetUpstream() throws PullRequestException {

    String currentBranch = getCurrentBranch();

    LOGGER.debug("pushing to upstream branch: {}", currentBranch);

    // Pushes to the token URL rather than to a named remote. -u records the upstream for the
    // branch.
    List<String> pushCommands = Lists.newArrayList(GIT, "push", "-u", repoRemoteUrl, currentBranch);

    throwWithMessageIfError("Error pushing new branch to remote.", launchGitProcessInProjectDir(projectDir, pushCommands, accessToken));
    LOGGER.debug("git push succeeded.");
  }


  /**
   * Create new pull request.
   *
   * @param title title for pull request
   * @param head name for branch with changes
   * @param base base branch where changes will be merged in
   * @param body content of the pull request
   * @param pullRequestHash hash stored in PR body's last line.
   * @return the created pull request in the remote git repository
   * @throws PullRequestException PR failed error
   */
  public GHPullRequest createPullRequest(
      @Nonnull String title,
      @Nonnull String head,
      @Nonnull String base,
      @Nonnull String body,
      @Nonnull String pullRequestHash)
      throws PullRequestException {

    // An empty id would produce a marker that the ".+" search in
    // getPullRequestsByObbeViaWithSameBaseBranch never matches.
    if (pullRequestHash.isEmpty()) {
      throw new PullRequestException(PullRequestException.PullRequestExceptionType.ILLEGAL_ARG, "pullRequestHash cannot be empty.");
    }

    LOGGER.debug("Creating pull request. Title: '{}'. Head: '{}'. Base: '{}'.", title, head, base);

    // The marker is placed after the body on a line of its own and followed by a line break, which
    // the line-anchored search pattern requires.
    String modifiedBody = String.format("%s%n%s%n", body, getPRHashStringStoredInBody(pullRequestHash));

    LOGGER.debug("body with pullRequestHash: '{}'", modifiedBody);

    try {
      // The head branch must already exist on the remote, for example after
      // pushCurrentBranchAndSetUpstream.
      return ghRepository.createPullRequest(title, head, base, modifiedBody);
    } catch (IOException e) {
      throw new PullRequestException(PullRequestException.PullRequestExceptionType.GIT_API, e.getMessage())
          .initCause(e.getCause());
    }
  }

  public void resetChangesInRepo() throws PullRequestException {
    // Discards unstaged edits to tracked files. Untracked files are left in place.
    List<String> resetCommand = Lists.newArrayList(GIT, "checkout", ".");
    throwWithMessageIfError("Error resetting changes.", launchGitProcessInProjectDir(projectDir, resetCommand));
    LOGGER.debug("Changes in project directory reset.");
  }

  public void deleteLocalBranch(@Nonnull String branchName) throws PullRequestException {
    // -D deletes even if the branch is unmerged. Git refuses to delete the branch that is checked
    // out.
    List<String> deleteBranchCommand = Lists.newArrayList(GIT, "branch", "-D", branchName);

    String msg = String.format("Error deleting local branch '%s'.", branchName);
    throwWithMessageIfError(msg, launchGitProcessInProjectDir(projectDir, deleteBranchCommand));
    LOGGER.debug("Deleted {} locally.", branchName);
  }

  public void deleteRemoteBranch(@Nonnull String branchName) throws PullRequestException {
    List<String> deleteBranchCommand = Lists.newArrayList(GIT, "push", repoRemoteUrl, "--delete", branchName);

    String msg = String.format("Error deleting remote branch '%s'.", branchName);
    throwWithMessageIfError(msg, launchGitProcessInProjectDir(projectDir, deleteBranchCommand, accessToken));
    LOGGER.debug("Deleted {} remotely.", branchName);
  }

  /**
   * The id is inserted into the regex without quoting, so any regex syntax in it is interpreted.
   * Blank ids are rejected.
   */
  public static Pattern getPRHashStringSearchPatternInBody(@Nonnull final String pullRequestHash) throws PullRequestException {
    if (StringUtils.isBlank(pullRequestHash)) {
      throw new PullRequestException(PullRequestException.PullRequestExceptionType.ILLEGAL_ARG, "invalid empty pullRequestHash.");
    }

    return Pattern.compile(String.format(PR_HASH_IN_BODY_REGEX_FORMAT, getPRHashStringStoredInBody(pullRequestHash)));
  }

  private static String getPRHashStringStoredInBody(@Nonnull final String pullRequestHash) {
    return String.format(PR_HASH_FORMAT, pullRequestHash);
  }

  private static List<String> getRelativePaths(@Nonnull File projectDir, @Nonnull List<File> filesChanged) {
    Path projectPath = projectDir.toPath();
    List<String> results = new ArrayList<>(filesChanged.size());

    for (File file : filesChanged) {
      results.add(projectPath.relativize(file.toPath()).toString());
    }

    return results;
  }

  private static Pair<Integer, List<String>> launchGitProcessInProjectDir(@Nonnull File projectDir, @Nonnull List<String> commands,
                                                                          String... sensitiveValues)
      throws PullRequestException {

    ProcessBuilder processBuilder = new ProcessBuilder();
    processBuilder.directory(projectDir);
    processBuilder.command(commands);
    // With both streams merged, a single read captures all of git's output for the debug log.
    processBuilder.redirectErrorStream(true); // combine stderr and stdout streams.
    LOGGER.debug("launching git process with command: {}", joinStringsHideSensitive(commands, sensitiveValues));

    try {
      Process process = processBuilder.start();
      // we have no stdin so close it.
      IOUtils.closeQuietly(process.getOutputStream());

      // The output is read to its end before waitFor, so git cannot block on a full pipe.
      List<String> processOutput;
      try (InputStream inputStream = process.getInputStream()) {
        processOutput = IOUtils.readLines(inputStream, Charset.defaultCharset());
      }

      int rc = process.waitFor();

      return Pair.of(rc, processOutput);

    } catch (IOException | InterruptedException e) {
      throw new PullRequestException(PullRequestException.PullRequestExceptionType.GIT_PROC, e.getMessage())
          .initCause(e.getCause());
    }
  }

  /**
   * Any nonzero exit code throws GIT_PROC. The process output is only logged, never put in the
   * exception message.
   */
  private static void throwWithMessageIfError(String message, Pair<Integer, List<String>> rcAndStdOut) throws PullRequestException {
    int rc = rcAndStdOut.getLeft();
    List<String> processOutput = rcAndStdOut.getRight();

    LOGGER.debug("return code: {}", rc);
    LOGGER.debug("output: {}", processOutput);

    if (rc != 0) {
      throw new PullRequestException(PullRequestException.PullRequestExceptionType.GIT_PROC, String.format("%s (Return code: %s)", message,
          rc));
    }
  }

  /**
   * Adds the access token as user info to an http(s) remote url, unless the url already contains it.
   */
  private static String createRemoteURLWithCredentials(@Nonnull String originalUrl, @Nonnull String accessToken) throws PullRequestException {

    if (originalUrl.startsWith("http") && !originalUrl.contains(accessToken)) {
      try {
        URL url = new URL(originalUrl);

        // A missing port arrives as -1, which URI leaves out. The query and fragment are dropped.
        return new URI(
            url.getProtocol(),
            accessToken,
            url.getHost(),
            url.getPort(),
            url.getPath(),
            null,
            null)
            .toString();
      } catch (MalformedURLException | URISyntaxException e) {
        throw new PullRequestException(PullRequestException.PullRequestExceptionType.ILLEGAL_ARG, "Couldn't create URI/URL for " + originalUrl)
            .initCause(e);
      }
    }

    return originalUrl;
  }

  private static String joinStringsHideSensitive(@Nonnull List<String> strings, String... sensitiveValues) {

    if (sensitiveValues.length == 0) {
      return Joiner.on(" ").join(strings);
    }

    Set<String> sensitiveSet = new HashSet<>(Arrays.asList(sensitiveValues));
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < strings.size(); i++) {
      String value = strings.get(i);

      if (sensitiveSet.contains(value)) {
        value = StringUtils.repeat("*", value.length());
      } else {
        for (String sensitive : sensitiveSet) {
          value = value.replace(sensitive, StringUtils.repeat("*", sensitive.length()));
        }
      }

      stringBuilder.append(value);

      if (i != strings.size() - 1) {
        stringBuilder.append(" ");
      }
    }

    return stringBuilder.toString();
  }
}
