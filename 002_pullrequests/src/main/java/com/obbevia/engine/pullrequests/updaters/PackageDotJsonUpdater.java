/*
 * Rewrites the version specifiers in a package.json for dependencies whose installed version
 * equals a given vulnerable version. It reads the file's text, then runs npm's long JSON listing
 * in the file's directory to learn each direct dependency's requested spec and installed version.
 * For each coordinate and target pair, it finds the quoted name and spec entries in the text and
 * replaces the spec with the target, recording an NPM PRChange. The file is written back only if
 * its text changed. The result pairs that file list with the recorded changes.
 */
package com.obbevia.engine.pullrequests.updaters;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.collectors.CollectorUtils;
import com.obbevia.engine.component.collectors.NPMNativeCollector;
import com.obbevia.engine.pullrequests.PackageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageDotJsonUpdater implements Updater {

    /**
     * Holds one entry of the npm listing. Only the rawSpec key of _requested and the installed
     * version are used, and other JSON fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class LongJsonOutputDependency {

        @JsonProperty
        private Map<String, String> _requested = Maps.newHashMap();

        @JsonProperty
        private String version;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class LongJsonOutput {
        /**
         * Keyed by package name. Lookups use Coordinates.getCoordinate1 directly, so only the
         * listing's top-level entries are ever matched.
         */
        @JsonProperty
        private Map<String, LongJsonOutputDependency> dependencies = Maps.newHashMap();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PackageDotJsonUpdater.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * NONE adds no filter to the npm command. Any other value adds "--only=" followed by its
     * lower-cased constant name.
     */
    private final NPMNativeCollector.Scope scope;

    public PackageDotJsonUpdater(@Nonnull NPMNativeCollector.Scope scope) {
        this.scope = scope;
    }

    @Override
    public ImmutablePair<List<File>, Set<PRChange>> update(File rootDependencyFile,
                                                           List<ImmutablePair<Coordinates, String>> dependenciesAndVersionToUpdate) throws IOException {

        //the files written by this update
        List<File> filesChanged = new ArrayList<>();

        //the set of changes that was successfully made
        Set<PRChange> changes = new HashSet<>();

        String packageDotJsonOutput;
        try (InputStream inputStream = new FileInputStream(rootDependencyFile)) {
            // Read with the platform default charset, which is also the charset FileWriter uses
            // when the text is written back.
            packageDotJsonOutput = IOUtils.toString(inputStream, Charset.defaultCharset());
        }
        // npm runs in the folder that holds the given file, so the listing describes that project.
        LongJsonOutput longJsonOutput = getListLongJsonOutput(new File(rootDependencyFile.getParent()), scope);

        StringBuilder modifiedPackageDotJsonOutputBuilder = new StringBuilder(packageDotJsonOutput);

        for (ImmutablePair<Coordinates, String> pair : dependenciesAndVersionToUpdate) {
            Coordinates coordinates = pair.left;
            String updateToVersion = pair.right;

            String dependencyToReplace = coordinates.getCoordinate1();
            String vulnerableVersion = coordinates.getVersion();

            LongJsonOutputDependency longJsonOutputDependency = longJsonOutput.dependencies.get(dependencyToReplace);
            // Dependencies missing from the listing are skipped without a log entry.
            if (longJsonOutputDependency != null) {
                String rawSpec = longJsonOutputDependency._requested.get("rawSpec");

                if (rawSpec == null) {
                    // The exception leaves update() before anything is written, so no earlier
                    // replacements reach disk.
                    throw new RuntimeException("rawSpec field is missing in long json output for '" + dependencyToReplace + "'.");
                }
                // Trimmed equality means a request to change "^1.2.0" to " ^1.2.0" is treated as
                // no change.
                if (rawSpec.trim().equals(updateToVersion.trim())) {
                    LOGGER.trace("Original version and version to update to is the same. Not going to update dependency '{}'.", dependencyToReplace);
                    continue;
                }

                // Only dependencies whose installed version equals the vulnerable version,
                // ignoring case, are rewritten.
                if (!longJsonOutputDependency.version.equalsIgnoreCase(vulnerableVersion)) {
                    LOGGER.trace("Dependency version '{}' is different from vulnerable version '{}'. Not going to update dependency '{}'.",
                            longJsonOutputDependency.version, vulnerableVersion, dependencyToReplace);
                    continue;
                }

                // The quoting makes characters such as dots and carets literal. For name "lodash"
                // and rawSpec "^4.17.4" it matches "lodash": " ^4.17.4 " with any whitespace
                // around the colon and inside the value quotes.
                Pattern pattern = Pattern.compile(
                        "\"" + Pattern.quote(dependencyToReplace) + "\"" + "\\s*" + ":" + "\\s*" + "\"\\s*" + Pattern.quote(rawSpec) + "\\s*\"");
                boolean stopSearchAndReplace = false;
                int occurrencesFound = 0;
                while (!stopSearchAndReplace) {
                    // Each pass searches the whole current text from the start. The loop ends when
                    // no entry with this name still holds rawSpec as its value.
                    Matcher matcher = pattern.matcher(modifiedPackageDotJsonOutputBuilder.toString());
                    if (matcher.find()) {
                        // Each replacement adds a change, but equal Values collapse in the
                        // HashSet, so several occurrences of one dependency give one change.
                        occurrencesFound++;

                        String stringFound = matcher.group();
                        // This turns the spec's offset inside the match into an offset in the
                        // whole text. For a match at 100 of "lodash": "^4.17.4", the spec sits 11
                        // characters in, so characters 111 to 118 are replaced and the whitespace
                        // inside the quotes is kept.
                        int indexOfVersionSpecifierInModifiedString = stringFound.indexOf(rawSpec) + matcher.start();
                        modifiedPackageDotJsonOutputBuilder.delete(indexOfVersionSpecifierInModifiedString, indexOfVersionSpecifierInModifiedString + rawSpec.length());
                        modifiedPackageDotJsonOutputBuilder.insert(indexOfVersionSpecifierInModifiedString, updateToVersion);

                        //since this change was made, it was successful we add it to the set
                        changes.add(new PRChange.Builder()
                                .setPackageManager(PackageManager.NPM)
                                .setCoordinates(coordinates)
                                .setUpdateToVersion(updateToVersion)
                                .build());
                    } else {
                        stopSearchAndReplace = true;
                    }
                }
                LOGGER.debug("Searched and replaced {} occurrences for dependency '{}' and rawSpec '{}'.", occurrencesFound, dependencyToReplace, rawSpec);
                if (occurrencesFound == 0) {
                    LOGGER.debug("dependency '{}' with rawSpec '{}' could not be found in package.json contents. Nothing will be changed for this dependency.", dependencyToReplace, rawSpec);
                }
            }
        }

        //writing out package.json
        String modifiedPackageDotJsonOutput = modifiedPackageDotJsonOutputBuilder.toString();

        // When no entry was replaced, the file is left untouched and the returned file list is
        // empty.
        if (!modifiedPackageDotJsonOutput.equals(packageDotJsonOutput)) {
            //we only write out and write to disk if the contents are different
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(rootDependencyFile))) {
                bw.write(modifiedPackageDotJsonOutput);
            }
            //only the package.json file is marked as changed
            filesChanged.add(rootDependencyFile);
        }
        return ImmutablePair.of(filesChanged, changes);

    }

    private static LongJsonOutput getListLongJsonOutput(File projectRoot, final NPMNativeCollector.Scope scope) throws IOException {
        File npm;
        try {
            // CollectorUtils.resolveExeOrThrow locates the npm executable. The RuntimeException
            // built below keeps ex's message but takes ex's cause rather than ex itself.
            npm = CollectorUtils.resolveExeOrThrow("npm");
        } catch (CollectionException ex) {
            throw new RuntimeException("CollectionException occurred when trying to resolve npm executable: " + ex.getMessage(), ex.getCause());
        }

        List<String> commands = new ArrayList<>();
        commands.add(npm.getAbsolutePath());
        commands.add("list");
        commands.add("--json");
        commands.add("--long");
        if (scope != NPMNativeCollector.Scope.NONE) {
            commands.add("--only=" + scope.name().toLowerCase());
        }

        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.directory(projectRoot);
        processBuilder.command(commands);
        // stderr stays separate so npm warnings cannot corrupt the JSON read from stdout. It is
        // discarded, so npm cannot block on a full pipe that nothing reads.
        processBuilder.redirectErrorStream(false);
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);

        Process process = processBuilder.start();
        // Closing npm's stdin gives it end of input at once, so it cannot wait for data that will
        // never come.
        IOUtils.closeQuietly(process.getOutputStream());
        String output;
        try (InputStream inputStream = process.getInputStream()) {
            // Reads stdout to end of stream before the process is destroyed. The exit status is
            // not read, so whatever npm printed is what gets parsed.
            output = IOUtils.toString(inputStream, Charset.defaultCharset());
        } finally {
            process.destroy();
        }
        // A parse failure raises a Jackson exception, which is an IOException, out of update()
        // before package.json is changed.
        return MAPPER.readValue(output, LongJsonOutput.class);
    }
}
