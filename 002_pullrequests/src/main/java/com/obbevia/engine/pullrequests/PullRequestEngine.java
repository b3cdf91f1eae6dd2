/*
 * Decides which dependency updates from an advisor report deserve a pull request, applies them to
 * the project's root build files on a new local branch, and opens a GitHub pull request unless an
 * earlier one from the same bot already carries the same change digest. The constructor builds two
 * lookups: the updater per package manager and the vulnerability summary per library version.
 * `generate()` then filters the advice into the `guidance` field. `modifyFilesBasedOnGuidance` and
 * `generatePullRequestBody` both read that field, so they are only meaningful after `generate` has
 * assigned it. Every path that gets past branch creation ends by resetting the working tree and
 * returning to the base branch.
 */
package com.obbevia.engine.pullrequests;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.artifact.LibraryArtifactApiModel;
import com.obbevia.api.data.artifact.LibraryMatchWithArtifactsApiModel;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LibraryInstanceModel;
import com.obbevia.api.data.evidence.LibraryModel;
import com.obbevia.api.data.git.MetaGit;
import com.obbevia.api.data.methods.InstanceVulnMethod;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.pullrequests.git.GHRepositoryModifier;
import com.obbevia.engine.pullrequests.updaters.PRChange;
import com.obbevia.engine.pullrequests.updaters.PRChangeset;
import com.obbevia.engine.pullrequests.updaters.PomUpdater;
import com.obbevia.engine.pullrequests.updaters.Updater;
import com.obbevia.util.config.Commons;
import com.obbevia.util.config.UpdateAdvice;
import com.obbevia.util.config.UpdateAdvisorReport;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.kohsuke.github.GHPullRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullRequestEngine {

    /**
     * Vulnerability summary for one matched library version: its artifacts split by severity, plus
     * whether any vulnerable method was found in that library instance.
     */
    private static class LibraryVulnInfo {

        /**
         * Identity of a library version, made from coordinate type, both coordinates and version.
         * The two constructors let entries built from match evidence be found again from an
         * `UpdateAdvice`'s evidence. Null parts are allowed because `Objects.equals` and
         * `Objects.hash` accept them.
         */
        private static class Key {

            private final CoordinateType coordinateType;
            private final String coordinate1;
            private final String coordinate2;
            private final String libraryVersion;

            private Key(UpdateAdvice updateAdvice) {
                this(updateAdvice.getEvidence());
            }

            private Key(Evidence evidence) {
                Coordinates coordinates = evidence.getCoordinates();
                coordinateType = coordinates.getCoordinateType();
                coordinate1 = coordinates.getCoordinate1();
                coordinate2 = coordinates.getCoordinate2();
                libraryVersion = coordinates.getVersion();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                Key key = (Key) o;
                return Objects.equals(coordinateType, key.coordinateType)
                        && Objects.equals(coordinate1, key.coordinate1)
                        && Objects.equals(coordinate2, key.coordinate2)
                        && Objects.equals(libraryVersion, key.libraryVersion);
            }

            @Override
            public int hashCode() {
                return Objects.hash(coordinateType, coordinate1, coordinate2, libraryVersion);
            }
        }

        private final Key key;

        private final Set<LibraryArtifactApiModel> low = new HashSet<>();
        private final Set<LibraryArtifactApiModel> med = new HashSet<>();
        private final Set<LibraryArtifactApiModel> high = new HashSet<>();

        private final boolean hasVulnMethods;

        /**
         * Artifacts whose severity is none of Low, Medium or High land in no bucket, so they never
         * count toward the PR_ON thresholds in `generate`.
         */
        private LibraryVulnInfo(Evidence evidence, boolean hasVulnMethods, Set<LibraryArtifactApiModel> artifactApiModels) {
            key = new Key(evidence);

            this.hasVulnMethods = hasVulnMethods;

            for (LibraryArtifactApiModel artifactApiModel : artifactApiModels) {
                Commons.Severity artifactSeverity = Commons.determineSeverity(artifactApiModel);
                if (artifactSeverity == Commons.Severity.Low) {
                    low.add(artifactApiModel);
                } else if (artifactSeverity == Commons.Severity.Medium) {
                    med.add(artifactApiModel);
                } else if (artifactSeverity == Commons.Severity.High) {
                    high.add(artifactApiModel);
                }
            }
        }
    }

    private static class ModifiedData {

        private final List<File> filesChanged;
        private final String pullRequestHash;
        private final String baseBranch;
        private final String newBranch;

        private ModifiedData(List<File> filesChanged, String pullRequestHash, String baseBranch, String newBranch) {
            this.filesChanged = filesChanged;
            this.pullRequestHash = pullRequestHash;
            this.baseBranch = baseBranch;
            this.newBranch = newBranch;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PullRequestEngine.class);
    private static final String BRANCH_NAME_FORMAT = "obbevia-fix-%s";

    // passed in parameters
    private final UpdateAdvisorReport updateAdvisorReport;
    /**
     * Matches from which `setUpLibraryToVulnInfo` builds `libraryToVulnInfo`; entries without a
     * component or without exactly one instance are ignored there.
     */
    private final List<LibraryMatchWithArtifactsApiModel> libraryMatchWithArtifactsApiModelList;
    /**
     * May be null; treated as "no library has vulnerable methods".
     */
    private final List<InstanceVulnMethod> vulnMethods;
    private final MetaGit metaGit;
    /**
     * Read by key: PR_ON, NO_BREAKING_UPDATES and IGNORE_CLOSED_PRS.
     */
    private final ImmutableMap<String, Object> attributes;
    private final String scmToken;
    private final LogStream logStream;
    /**
     * Both forwarded to `PomUpdater` and used to drop non-direct libraries from
     * `libraryToVulnInfo`, so their advice is never acted on.
     */
    private final boolean directOnly;

    // instantiated from the passed in parameters
    private final Map<LibraryVulnInfo.Key, LibraryVulnInfo> libraryToVulnInfo = new HashMap<>();
    /**
     * Only MAVEN gets an entry, so guidance grouped under NPM is skipped when files are modified.
     */
    private final Map<PackageManager, Updater> updaters = new HashMap<>();
    /**
     * Replaced by the filtered, grouped advice in `generate`; starts empty, so reading it earlier
     * yields nothing.
     */
    private Map<PackageManager, List<UpdateAdvice>> guidance = new HashMap<>();

    public PullRequestEngine(
            @Nonnull UpdateAdvisorReport updateAdvisorReport,
            @Nonnull List<LibraryMatchWithArtifactsApiModel> libraryMatchWithArtifactsApiModelList,
            @Nullable List<InstanceVulnMethod> vulnMethods,
            @Nonnull MetaGit metaGit,
            @Nonnull ImmutableMap<String, Object> attributes,
            @Nonnull String scmToken,
            @Nonnull LogStream logStream, boolean directOnly) {
        this.updateAdvisorReport = updateAdvisorReport;
        this.libraryMatchWithArtifactsApiModelList = libraryMatchWithArtifactsApiModelList;
        this.vulnMethods = vulnMethods;
        this.metaGit = metaGit;
        this.attributes = attributes;
        this.scmToken = scmToken;
        this.logStream = logStream;
        this.directOnly = directOnly;

        // Must come after the field assignments, because `setUpUpdaters` reads `directOnly` and
        // `setUpLibraryToVulnInfo` reads `vulnMethods`, `directOnly` and the match list.
        setUpUpdaters();
        setUpLibraryToVulnInfo();
    }

    /**
     * Generates a {@link PullRequestEngineResult} based on current configurations (updateAdvisorReport, metaGit, etc.).
     *
     * @return PullRequestEngineResult, the result of PR gen
     * @throws PullRequestException git errors, incorrect config values, etc.
     */
    public PullRequestEngineResult generate() throws PullRequestException {
        PullRequestEngineResult.Builder pullRequestEngineResultBuilder = new PullRequestEngineResult.Builder();

        String prOnString = (String) attributes.get("PR_ON");
        Commons.VulnLevels prOn;
        try {
            // A missing PR_ON means NEVER. Otherwise the value is upper-cased and trimmed, so "
            // high " becomes HIGH. An unknown value becomes an ILLEGAL_ARG exception that lists
            // the valid levels.
            prOn = (prOnString == null) ? Commons.VulnLevels.NEVER : Commons.VulnLevels.valueOf(prOnString.toUpperCase().trim());
        } catch (IllegalArgumentException ex) {
            throw new PullRequestException(
                    PullRequestException.PullRequestExceptionType.ILLEGAL_ARG,
                    String.format("'%s' is not a valid PR_ON value. Valid values are: %s.",
                            prOnString,
                            Joiner.on(", ").join(Commons.VulnLevels.values())
                    )
            ).initCause(ex);
        }

        // A missing attribute becomes the string "null" and so false; only a value whose text is
        // "true" in any case enables the filter.
        boolean noBreakingUpdates = Boolean.valueOf(String.valueOf(attributes.get("NO_BREAKING_UPDATES")));
        LOGGER.debug("prOn: {}", prOn);
        LOGGER.debug("noBreakingUpdates?: {}", noBreakingUpdates);
        if (prOn == Commons.VulnLevels.NEVER) {
            return pullRequestEngineResultBuilder
                    .withStatusMsg("No pull request was generated because PR_ON value is set to NEVER.")
                    .build();
        }

        LOGGER.debug("{}", (noBreakingUpdates) ? "No breaking updates." : "Breaking updates allowed.");
        // Keeps advice that passes both the breaking-change filter and the PR_ON severity filter,
        // drops advice whose build file maps to no package manager, and groups what remains by
        // package manager.
        guidance = updateAdvisorReport.getUpdateAdvices().stream()
                // noBreakingUpdates
                .filter(updateAdvice -> !noBreakingUpdates
                        || updateAdvice.getBuildBreakingState() == UpdateAdvice.BuildBreakingState.NO)
                // prOn
                .filter(updateAdvice -> {
                    // Advice for a library that `setUpLibraryToVulnInfo` skipped (no component,
                    // not exactly one instance, or indirect under `directOnly`) finds no entry and
                    // is dropped.
                    LibraryVulnInfo libraryVulnInfo = libraryToVulnInfo.get(new LibraryVulnInfo.Key(updateAdvice));
                    if (libraryVulnInfo == null) {
                        return false;
                    }

                    int lowVulnsCount = libraryVulnInfo.low.size();
                    int medVulnsCount = libraryVulnInfo.med.size();
                    int highVulnsCount = libraryVulnInfo.high.size();

                    // The levels are cumulative, and vulnerable methods always qualify except
                    // under NEVER. Example: with PR_ON=MEDIUM and counts high 0, med 2, low 5, the
                    // check 0 + 2 > 0 is true. Under HIGH the same library qualifies only if it
                    // has vulnerable methods. Levels not handled here leave the flag false.
                    boolean shouldAddGuidance = false;
                    if (prOn == Commons.VulnLevels.METHODS) {
                        shouldAddGuidance = libraryVulnInfo.hasVulnMethods;
                    } else if (prOn == Commons.VulnLevels.HIGH) {
                        shouldAddGuidance = (highVulnsCount > 0) || libraryVulnInfo.hasVulnMethods;
                    } else if (prOn == Commons.VulnLevels.MEDIUM) {
                        shouldAddGuidance = (highVulnsCount + medVulnsCount > 0) || libraryVulnInfo.hasVulnMethods;
                    } else if (prOn== Commons.VulnLevels.LOW) {
                        shouldAddGuidance = (highVulnsCount + medVulnsCount + lowVulnsCount > 0) || libraryVulnInfo.hasVulnMethods;
                    }
                    return shouldAddGuidance;
                })
                .map(updateAdvice -> {
                    // Advice with no evidence path, or whose first evidence file name is not a
                    // known build file, maps to null and is removed by the following nonNull
                    // filter.
                    PackageManager pm = packageManagerForAdvice(updateAdvice).orElse(null);
                    if (pm == null) {
                        return null;
                    }
                    return new AbstractMap.SimpleEntry<>(pm, updateAdvice);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toList())
                ));

        if (guidance.isEmpty()) {
            LOGGER.debug("no changes to generate pr");
            return pullRequestEngineResultBuilder
                    .withStatusMsg("No pull request was generated because no changes were required based on the configured PR_ON value.")
                    .build();
        }

        // The local clone path comes from the git metadata; the remote and repository name are
        // derived from it inside `getGithubRepositoryModifier`, which throws if no remote is set.
        File localPath = new File(metaGit.getLocalPath());
        GHRepositoryModifier ghRepositoryModifier = getGithubRepositoryModifier(localPath);

        // Checks out the new branch before any build file is edited, so the edits land on it
        // rather than on the base branch.
        ModifiedData modifiedData = modifyFilesOnDisk(ghRepositoryModifier, localPath);
        String baseBranch = modifiedData.baseBranch;
        String pullRequestHash = modifiedData.pullRequestHash;
        String newBranch = modifiedData.newBranch;
        List<File> filesChanged = modifiedData.filesChanged;

        // The finally block below cleans up only what happens after the branch was checked out and
        // the files were modified.
        try {
            boolean ignoreClosedPRs = Boolean.valueOf(String.valueOf(attributes.get("IGNORE_CLOSED_PRS")));
            // Short-circuits: when no file changed, the existing pull requests are not fetched at
            // all.
            boolean shouldCreatePullRequest = !filesChanged.isEmpty()
                    && shouldCreatePullRequest(baseBranch, ghRepositoryModifier, pullRequestHash, ignoreClosedPRs);

            if (!shouldCreatePullRequest) {
                LOGGER.debug("not creating new pr");
                return pullRequestEngineResultBuilder
                        .withStatusMsg(
                                (filesChanged.isEmpty())
                                        ? "No pull request was generated because no files were modified."
                                        : "No pull request was generated because there are pull requests with the same changes."
                        )
                        .build();
            }

            String commitMessage = "ObbeVia fixes for vulnerable libraries.";
            // The commit step can still report no changes, for instance when an updater listed a
            // file whose content ended up identical.
            boolean changes = ghRepositoryModifier.commitChangesInCurrentBranch(commitMessage, filesChanged);
            if (!changes) {
                LOGGER.debug("no changes to push.");
                return pullRequestEngineResultBuilder
                        .withStatusMsg("No pull request was generated because the dependency file wasn't modified.")
                        .build();
            }

            // The branch must exist on the remote before a pull request can reference it as head.
            ghRepositoryModifier.pushCurrentBranchAndSetUpstream();

            String pullRequestBody = generatePullRequestBody();
            // The digest is handed over together with the body; `shouldCreatePullRequest` later
            // searches existing pull request bodies for this digest to recognise a duplicate.
            GHPullRequest ghPullRequest = ghRepositoryModifier.createPullRequest(commitMessage, newBranch, baseBranch, pullRequestBody, pullRequestHash);
            // A null result leaves the pushed branch on the remote; only the local branch is
            // removed in the finally block.
            if (ghPullRequest != null) {
                logStream.log("com.srcclr.pullrequest.generation.end", Stage.PULL_REQUEST_GENERATION, "Pull request created.");
                return pullRequestEngineResultBuilder
                        .withGHPullRequest(ghPullRequest)
                        .withStatusMsg(String.format("The generated pull request is %s", ghPullRequest.getHtmlUrl()))
                        .build();
            } else {
                LOGGER.warn("pull request creation failed after changes were committed and pushed");
                return pullRequestEngineResultBuilder
                        .withStatusMsg(String.format("No pull request was generated due to an unknown error. However, the new branch, '%s', was created and pushed.", newBranch))
                        .build();
            }
        } finally {
            // Runs on every return and exception after this point. It discards working-tree edits,
            // checks out the base branch without creating it, then deletes the local fix branch.
            // Deleting must come after the checkout, because the fix branch is still the current
            // one until then.
            ghRepositoryModifier.resetChangesInRepo();
            ghRepositoryModifier.checkoutBranchInProjectDir(baseBranch, false);
            ghRepositoryModifier.deleteLocalBranch(newBranch);
        }
    }

    /**
     * Generates the PR body (markdown)
     */
    private String generatePullRequestBody() {
        // Builds a markdown table with one row per advice. Rows from different package managers
        // are joined with an extra newline between groups.
        StringBuilder stringBuilder = new StringBuilder("ObbeVia generated this pull request to update the following vulnerable libraries.\n\n");
        stringBuilder.append(String.format("| Type | Library | From | To | Breaking |%n"));
        stringBuilder.append(String.format("| --- | --- | --- | --- | --- |%n"));

        String body = guidance.entrySet().stream()
                .map(packageManagerListEntry -> packageManagerListEntry.getValue().stream()
                        .map(updateAdvice -> {
                            Coordinates coordinates = updateAdvice.getEvidence().getCoordinates();
                            // A blank second coordinate gives just the first, e.g. "lodash".
                            // Otherwise both are joined with a colon, e.g. "org.foo:bar".
                            String coordsHash = StringUtils.isBlank(coordinates.getCoordinate2())
                                    ? coordinates.getCoordinate1()
                                    : String.format("%s:%s", coordinates.getCoordinate1(), coordinates.getCoordinate2());
                            return String.format(
                                    "| %s | `%s` | %s | %s | %s |%n",
                                    packageManagerListEntry.getKey(),
                                    coordsHash,
                                    coordinates.getVersion(),
                                    updateAdvice.getUpdateToVersion(),
                                    updateAdvice.getBuildBreakingState().getText()
                            );
                        })
                        .collect(Collectors.joining())
                )
                .collect(Collectors.joining("\n"));
        stringBuilder.append(body);
        return stringBuilder.toString();
    }

    /**
     * Whether we should create a pull request based on the existing pull requests and the hash code of all the
     * guidance.
     *
     * @param pullRequestHash hash of all the guidance in the pr
     */
    private boolean shouldCreatePullRequest(String baseBranch, GHRepositoryModifier ghRepositoryModifier, String pullRequestHash, boolean ignoreClosedPRs) throws PullRequestException {
        // Only pull requests by the bot against the same base branch are compared;
        // `ignoreClosedPRs` is passed through to decide whether closed ones are included.
        List<GHPullRequest> existingPullRequests = ghRepositoryModifier.getPullRequestsByObbeViaWithSameBaseBranch(baseBranch, ignoreClosedPRs);
        LOGGER.debug("{} existing pull requests found", existingPullRequests.size());
        Pattern pattern = GHRepositoryModifier.getPRHashStringSearchPatternInBody(pullRequestHash);
        LOGGER.debug("pr hash search pattern: {}", pattern);

        // Any match of the digest pattern in any candidate's body counts as a duplicate; the first
        // match found is only used for logging.
        Optional<GHPullRequest> pullRequestOptional = existingPullRequests.stream()
                .filter(ghPullRequest -> pattern.matcher(ghPullRequest.getBody()).find())
                .findFirst();

        if (pullRequestOptional.isPresent()) {
            LOGGER.debug("pr #{} has the same pr hash", pullRequestOptional.get().getNumber());
            return false;
        }
        return true;
    }

    /**
     * Returns the GHRepositoryModifier to use for github operations such as opening a PR, etc.
     */
    private GHRepositoryModifier getGithubRepositoryModifier(File localPath) throws PullRequestException {
        URI remoteUri = metaGit.getRemote();
        if (remoteUri == null) {
            throw new PullRequestException(PullRequestException.PullRequestExceptionType.GIT_PROC, "unable to generate PR: metaGit does not have a remote uri.");
        }
        String remote = remoteUri.toString();
        String remotePath = remoteUri.getPath();
        // Drops the leading slash and a trailing ".git" from the URI path. Example: path
        // "/owner/repo.git" becomes "owner/repo"; "/owner/repo" also becomes "owner/repo".
        String fullRepoName = remotePath.endsWith(".git")
                ? remotePath.substring(1, remotePath.length() - ".git".length())
                : remotePath.substring(1);
        LOGGER.debug("Modifying project on {}. Repo full name: {}.", localPath, fullRepoName);
        return new GHRepositoryModifier(localPath, remote, fullRepoName, scmToken);
    }

    /**
     * Modifies the files on disk (dependency files)
     */
    private ModifiedData modifyFilesOnDisk(GHRepositoryModifier ghRepositoryModifier, File localPath) throws PullRequestException {
        // The timestamp goes down to milliseconds, so runs at different moments get different
        // branch names.
        String newBranch = String.format(BRANCH_NAME_FORMAT, new SimpleDateFormat("yyyyMMdd-HHmmss.SSS").format(new Date()));
        // The returned branch name is the one that was checked out before switching; it becomes
        // the pull request base and the branch restored during cleanup.
        String baseBranch = ghRepositoryModifier.checkoutBranchInProjectDir(newBranch, true);
        LOGGER.debug("new branch checked out from branch '{}'", baseBranch);

        ImmutablePair<String, List<File>> pullRequestHashAndFilesChanged = modifyFilesBasedOnGuidance(localPath);
        String pullRequestHash = pullRequestHashAndFilesChanged.getLeft();
        List<File> filesChanged = pullRequestHashAndFilesChanged.getRight();

        LOGGER.debug("pull request hash: {}", pullRequestHash);
        LOGGER.debug("Number of files changed: {}", filesChanged.size());
        LOGGER.debug("files changed: {}", filesChanged);

        return new ModifiedData(filesChanged, pullRequestHash, baseBranch, newBranch);
    }

    /**
     * Modify the files based on the guidance.
     */
    private ImmutablePair<String, List<File>> modifyFilesBasedOnGuidance(@Nonnull File projectDir) throws PullRequestException {
        // Each package manager's advice becomes pairs of (current coordinates, target version) for
        // its updater. All changed files are merged, and all changes go into one changeset whose
        // digest identifies the pull request.
        try {
            List<File> allFilesChanged = new ArrayList<>();
            PRChangeset changeset = new PRChangeset();

            for (Map.Entry<PackageManager, List<UpdateAdvice>> guidanceEntrySet : guidance.entrySet()) {
                PackageManager packageManager = guidanceEntrySet.getKey();
                List<UpdateAdvice> advices = guidanceEntrySet.getValue();

                List<ImmutablePair<Coordinates, String>> guidances = new ArrayList<>(advices.size());
                for (UpdateAdvice advice : advices) {
                    ImmutablePair<Coordinates, String> pair = ImmutablePair.of(advice.getEvidence().getCoordinates(), advice.getUpdateToVersion());
                    guidances.add(pair);
                }

                Updater updater = updaters.get(packageManager);
                // Package managers without a registered updater (currently every one except MAVEN)
                // are skipped silently rather than failing the run.
                if (updater == null) {
                    LOGGER.debug("PR not implemented for packageManager '{}'", packageManager);
                    continue;
                }
                // Only the build file at the project root is handed to the updater; any nested
                // build files are reached only if the updater follows them from there.
                File rootDependencyFile = new File(String.format("%s/%s", projectDir.getAbsolutePath(), packageManager.getBuildFilename()));
                if (!rootDependencyFile.exists()) {
                    LOGGER.debug("{} does not exist.", rootDependencyFile);
                    continue;
                }
                ImmutablePair<List<File>, Set<PRChange>> filesChangedAndChanges = updater.update(rootDependencyFile, guidances);
                Set<PRChange> changes = filesChangedAndChanges.getRight();
                LOGGER.debug("changes: {}", changes);
                allFilesChanged.addAll(filesChangedAndChanges.getLeft());
                changeset.addChanges(changes);
            }
            // When the changeset yields no digest, `orElse` supplies an empty string instead of
            // failing.
            return ImmutablePair.of(changeset.getChangeDigest().orElse(""), allFilesChanged);
        } catch (IOException | NoSuchAlgorithmException e) {
            // Both I/O failures and a missing hash algorithm are reported as GUIDANCE_RETRIEVAL
            // errors.
            throw new PullRequestException(
                    PullRequestException.PullRequestExceptionType.GUIDANCE_RETRIEVAL, e.getMessage()
            ).initCause(e.getCause());
        }
    }

    private static Optional<PackageManager> packageManagerForAdvice(UpdateAdvice updateAdvice) {
        if (CollectionUtils.isEmpty(updateAdvice.getEvidence().getEvidencePaths())) {
            LOGGER.debug("No evidencePath to infer build file from for {}.'", updateAdvice);
            return Optional.empty();
        }

        // Only the first evidence path is considered, and only its file name. Example:
        // "service/pom.xml" gives "pom.xml", which maps to MAVEN.
        String evidenceFilePath = updateAdvice.getEvidence().getEvidencePaths().get(0).getFilePath();
        String buildFileName = Paths.get(evidenceFilePath).getFileName().toString();
        LOGGER.trace("buildFileName for {}: {}", updateAdvice, buildFileName);
        return PackageManager.getByBuildFilename(buildFileName);
    }

    private void setUpUpdaters() {
        updaters.put(PackageManager.MAVEN, new PomUpdater(directOnly));
    }

    private void setUpLibraryToVulnInfo() {
        // References of library instances that have at least one vulnerable method, compared
        // against each instance's coord-version hash below.
        Set<String> vulnMethodInstances = (vulnMethods == null)
                ? new HashSet<>()
                : vulnMethods.stream().map(InstanceVulnMethod::getLibraryInstanceRef).collect(Collectors.toSet());

        libraryMatchWithArtifactsApiModelList.forEach(libraryMatchWithArtifactsApiModel -> {
            LibraryModel libraryModel = libraryMatchWithArtifactsApiModel.getComponent();
            if (libraryModel == null) {
                return;
            }

            List<LibraryInstanceModel> instanceModels = libraryModel.getInstances();
            int numInstances = instanceModels.size();

            // Zero or several instances make the match ambiguous, so the library is left out, and
            // with it any advice that refers to it.
            if (numInstances != 1) {
                LOGGER.debug("expected 1 libraryInstance in libraryId={}; found: {}. Skipping", libraryModel.getId(), numInstances);
                return;
            }
            LibraryInstanceModel matchedInstance = instanceModels.get(0);
            String libraryInstanceRef = matchedInstance.getCoordVersionHash();

            Evidence evidence = libraryMatchWithArtifactsApiModel.getEvidence();

            if (directOnly && !Commons.isDirect(evidence)) {
                LOGGER.trace("Not setting up LibraryVulnInfo for {} because directOnly=true and this is not a direct library.", libraryInstanceRef);
                return;
            }

            boolean hasVulnMethods = vulnMethodInstances.contains(libraryInstanceRef);
            LibraryVulnInfo libraryVulnInfo = new LibraryVulnInfo(evidence, hasVulnMethods, libraryMatchWithArtifactsApiModel.getArtifacts());

            // If two matches produce equal keys, the later one overwrites the earlier.
            libraryToVulnInfo.put(libraryVulnInfo.key, libraryVulnInfo);
        });
    }
}
