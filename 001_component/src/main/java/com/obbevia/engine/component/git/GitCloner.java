/*
 * Runs `git clone` as a child process, assembling its arguments from a repository URL, optional
 * credentials, branch, depth and destination folder. Callers configure an instance through
 * GitCloneBuilder and then call exec, which builds the argument list with createCloneCommand.
 * createCloneCommand asks createRepoUrl to embed credentials into http(s) URLs. Git's combined
 * output is collected and logged line by line, and a non-zero exit status becomes a
 * GitCloneException carrying that output. Progress and failures are also reported to the
 * configured LogStream under the SCM staging stage.
 */
package com.obbevia.engine.component.git;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.NoopLogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.scm.core.SCMAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitCloner {
    private static final String GIT_COMMAND = "git";
    private static final String CLONE_COMMAND = "clone";
    private static final String GIT_DEPTH_OPTION = "--depth";
    private static final String GIT_BRANCH_OPTION = "--branch";
    private static final Logger LOGGER = LoggerFactory.getLogger(GitCloner.class.getName());
    /**
     * GIT_TERMINAL_PROMPT=0 stops git from asking on the terminal for credentials. Setting
     * GIT_ASKPASS to the `false` command makes any askpass credential request fail immediately.
     * Together they make a clone that needs missing credentials exit with an error instead of
     * waiting forever for input.
     */
    private static final Map<String, String> GIT_ENVS = ImmutableMap.of(
            "GIT_TERMINAL_PROMPT", "0",
            "GIT_ASKPASS", "false");

    private final String repositoryUrl;
    private final SCMAuth scmAuth;
    private final Integer depth;
    private final File destinationFolder;
    private final String branch;
    private final LogStream logStream;

    /**
     * Fluent builder whose setters return the same instance. Depth starts at 1, a shallow clone,
     * and branch starts unset. The log stream defaults to a no-op stream. withDepth takes a
     * primitive int, so depth is never null by the time createCloneCommand unboxes it.
     */
    public static class GitCloneBuilder {
        private static final Integer DEFAULT_CLONE_DEPTH = 1;
        private static final String DEFAULT_BRANCH = null;
        private final String repositoryUrl;
        private SCMAuth scmAuth;
        private String branch;
        private Integer depth;
        private File destinationFolder;
        private LogStream logStream = new NoopLogStream();

        public GitCloneBuilder(String repositoryUrl) {
            this.repositoryUrl = repositoryUrl;
            depth = DEFAULT_CLONE_DEPTH;
            branch = DEFAULT_BRANCH;
        }

        public GitCloneBuilder withScmAuth(SCMAuth scmAuth) {
            this.scmAuth = scmAuth;
            return this;
        }

        public GitCloneBuilder withDestinationFolder(File destinationFolder){
            this.destinationFolder = destinationFolder;
            return this;
        }

        public GitCloneBuilder withBranch(String branch) {
            this.branch = branch;
            return this;
        }

        public GitCloneBuilder withLogStream(LogStream logStream) {
            this.logStream = logStream;
            return this;
        }

        public GitCloneBuilder withDepth(int depth) {
            this.depth = depth;
            return this;
        }

        public GitCloner build() {
            return new GitCloner(repositoryUrl, scmAuth, depth, destinationFolder, branch, logStream);
        }
    }

    /**
     * Resolves to the `.srcclr/scans` folder under the JVM's user.home. It is only computed here;
     * nothing in this class creates it.
     */
    public static Path getDefaultCloneRoot() {
        return Paths.get(System.getProperty("user.home"), ".srcclr", "scans");
    }

    /**
     * Creates a repo URL with authentication, if possible. Supports only http repos.
     * @return repoURL
     */
    protected static String createRepoUrl(SCMAuth scmAuth, String repositoryUrl) {
        // The prefix check matches both http and https. SSH or scp-style URLs such as
        // git@host:org/repo.git, and calls without credentials, pass through unchanged.
        if (!repositoryUrl.startsWith("http") || scmAuth == null) {
            // Credentials are only embedded into http(s) URLs
            return repositoryUrl;
        }
        try {
            URL url = new URL(repositoryUrl);
            //First, check for auth token
            String userInfo;
            if (scmAuth.getAuthToken() != null) {
                userInfo = scmAuth.getAuthToken();
            } else {
                userInfo = String.format("%s:%s", scmAuth.getUsername(), 
                        scmAuth.getPassword());
            }
            // The multi-argument URI constructor quotes characters in the user-info that are
            // illegal there. A port of -1, meaning none was given, is left out of the result.
            // Passing null for query and fragment drops any the original URL had.
            return new URI(
                    url.getProtocol(),
                    userInfo,
                    url.getHost(),
                    url.getPort(),
                    url.getPath(),
                    null,
                    null).toString();
        } catch (MalformedURLException | URISyntaxException ex) {
            throw new IllegalArgumentException("Couldn't create URI/URL for "
                    + repositoryUrl, ex);
        }
    }

    private GitCloner(String repositoryUrl, SCMAuth scmAuth, Integer depth, File destinationFolder, String branch, LogStream logStream) {
        this.repositoryUrl = repositoryUrl;
        this.scmAuth = scmAuth;
        this.depth = depth;
        this.destinationFolder = destinationFolder;
        this.branch = branch;
        this.logStream = logStream;
    }

    /**
     * Blocks until git exits. Both I/O failures while starting or reading the process and
     * interruption while waiting are logged as fatal and rethrown as GitCloneException.
     */
    public void exec() throws GitCloneException {
        try {
            final List<String> cloneCommand = createCloneCommand();
            logStream.log("com.srcclr.evidence.scm.start", Stage.SCM_STAGING, "Performing a git clone...");
            // Merging stderr into stdout lets one reader drain everything git prints, so git
            // cannot block on a full, unread error pipe.
            ProcessBuilder processBuilder = new ProcessBuilder(cloneCommand)
                    .redirectErrorStream(true);
            processBuilder.environment().putAll(GIT_ENVS);
            final Process cloneProcess = processBuilder.start();
            // Closing git's stdin means any attempt to read input sees end-of-stream rather than
            // hanging.
            cloneProcess.getOutputStream().close();
            final String cloneOutput;
            try (final InputStream stream = cloneProcess.getInputStream()) {
                cloneOutput = readCloneInputStream(stream);
            }
            // The output is read to end-of-stream before waiting, so the pipe keeps draining while
            // git runs.
            final int term = cloneProcess.waitFor();
            if (term != 0) {
                logStream.logFatal("com.srcclr.evidence.scm.issue", Stage.SCM_STAGING, "Exit code from Git clone: " + term, null);
                throw new GitCloneException(cloneOutput);
            }
            logStream.log("com.srcclr.evidence.scm.end", Stage.SCM_STAGING, "Finished cloning repo");
        } catch (final IOException | InterruptedException ex) {
            logStream.logFatal("com.srcclr.evidence.scm.issue", Stage.SCM_STAGING, "Unable to clone repo", ex.getMessage());
            throw new GitCloneException("Error during clone process: " + ex.getMessage(), ex);
        }
    }

    /**
     * Space-joined form of the same argument list that exec runs, including any credentials
     * createRepoUrl embedded in the URL.
     */
    protected String getGitCloneCommand() {
        String command = "";
        for (String cmd : createCloneCommand()) {
            command += cmd + " ";
        }
        return command.trim();
    }

    private String readCloneInputStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
            LOGGER.info(line);
        }
        return sb.toString();
    }

    /**
     * Argument order is git, clone, optional --branch, optional --depth, URL, target. For example,
     * branch "main", depth 1 and no destination give `git clone --branch main --depth 1 <url> .`.
     */
    private List<String> createCloneCommand() {
        final List<String> commands = Lists.newArrayList(GIT_COMMAND, CLONE_COMMAND);
        final String url = createRepoUrl(scmAuth, repositoryUrl);
        
        if (branch != null) {
            commands.addAll(Lists.newArrayList(GIT_BRANCH_OPTION, branch));
        }
        
        // A depth of zero or less omits --depth, so git fetches the full history.
        if (depth > 0) {
            LOGGER.info("Cloning {} with a depth of {}.", repositoryUrl, depth);
            commands.addAll(Lists.newArrayList(GIT_DEPTH_OPTION, depth.toString()));
        } else {
            LOGGER.info("Performing a full clone of {}.", repositoryUrl);
        }
        commands.add(url);

        // Without a destination, "." makes git clone into the process's current working directory.
        if (destinationFolder == null){
            commands.add(".");
        } else {
            commands.add(destinationFolder.getAbsolutePath());
        }
        return commands;
    }
}
