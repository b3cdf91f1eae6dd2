/*
 * Builds and starts the Maven process that writes a project's dependency graph to a file, for the
 * JSON-graph base collector to use. makeGraphBuildingProcess picks the executable through
 * resolveMvnOrThrow. It tries a configured CUSTOM_MAVEN_EXEC path first, then a system mvn found
 * by CollectorUtils, then a Maven wrapper unpacked once from a bundled tar.gz under srcclrHome.
 * Command options come from the attributes map. The srcclr plugin version comes from an
 * environment variable or from the API client. systemIsReady runs the same resolution without a
 * process builder, only to check that some executable can be found.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.obbevia.api.client.Client;
import com.obbevia.api.client.ObbeViaClient;
import com.obbevia.api.data.evidence.LanguageType;
import com.obbevia.api.data.generation.BuildSystemClientType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.TrimStrategy;
import com.obbevia.engine.component.Utils;
import com.srcclr.sdk.ComponentGraphSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A native collector that runs the srcclr Maven plugin with the system mvn, a custom mvn, or a
 * bundled Maven wrapper.
 */
@SuppressWarnings("WeakerAccess")
public final class MavenNativeCollector extends JsonComponentGraphNativeCollector {

  private static final Logger LOGGER = LoggerFactory.getLogger(MavenNativeCollector.class);

  public static final String PLUGIN_VERSION_ENV = "SRCCLR_MAVEN_VERSION";
  /**
   * Root for the unpacked wrapper, under the user's home directory. It is static and not final, so
   * reassigning it changes where every instance looks for the wrapper and unpacks it.
   */
  static File srcclrHome = Paths.get(System.getProperty("user.home"), ".srcclr").toFile();
  /**
   * Picks both the bundled archive name and the versioned directory, so a wrapper unpacked for one
   * version is never reused for another.
   */
  static final String MAVEN_WRAPPER_VERSION = "0.1.4";
  /**
   * Configuration read by key: CUSTOM_MAVEN_EXEC, CUSTOM_MAVEN_COMMAND, COMPILE_FIRST and
   * INSTALL_FIRST.
   */
  private final ImmutableMap<String, Object> attributes;
  private final Client client = new ObbeViaClient.Builder().build();

  public MavenNativeCollector(
      LogStream logStream, ImmutableMap<String, Object> attributes) {
    super(logStream, "Maven", LanguageType.JAVA);
    this.attributes = attributes;
  }

  @Override
  public TrimStrategy getPreferredTrimStrategy() {
    return TrimStrategy.NEAREST;
  }

  @Override
  public String getName() {
    return "Maven Native Collector";
  }

  @Override
  public boolean supports(String projectPath) {
    return CollectorUtils.fileExistsWithinFolder(projectPath, "pom.xml");
  }

  @Override
  public boolean systemIsReady(File dir) {
    String flavorText = String
        .format("Please run:%n  srcclr test --maven%nto confirm that your system can build and "
            + "scan Maven projects");
    try {
      // With a null builder, the wrapper fallback only checks that mvnw can be produced; there is
      // no process environment to update.
      resolveMvnOrThrow(null, flavorText);
      return true;
    } catch (CollectionException e) {
      logStream
          .logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, e.getMessage(),
              "");
      return false;
    }
  }

  @Override
  protected Process makeGraphBuildingProcess(String projectRoot, String graphFile)
      throws CollectionException, IOException {
    ProcessBuilder pb = new ProcessBuilder();
    File mavenFile = resolveMvnOrThrow(pb, "");
    pb.directory(new File(projectRoot));
    pb.redirectErrorStream(true);
    // building the command
    List<String> commands = Lists.newArrayList(mavenFile.getAbsolutePath());
    String customCommand =
        Objects.toString(this.attributes.get("CUSTOM_MAVEN_COMMAND"), null);

    // Only a Boolean TRUE value turns a step on; a String "true" stored under the key leaves it
    // off.
    boolean compile = Objects.equals(Boolean.TRUE, this.attributes.get("COMPILE_FIRST"));
    boolean install = Objects.equals(Boolean.TRUE, this.attributes.get("INSTALL_FIRST"));

    // A custom command replaces the compile/install goals and all the skip flags. For "clean
    // package -Pci" the arguments become mvn, clean, package, -Pci, then the plugin goal and the
    // output file.
    if (customCommand != null) {
      // if customCommand is set we don't care whether compile/install flags are set
      commands.addAll(Lists.newArrayList(customCommand.split("\\s+")));
    } else if (compile || install) {
      logStream.log("com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION,
          "Setting up compile/install step.");
      if (compile) {
        commands.add("compile");
      }
      if (install) {
        commands.add("install");
      }
      // Skip tests and checks
      commands.add("-Dcheckstyle.skip=true");
      commands.add("-e");
      commands.add("-DskipTests");
      commands.add("-DskipITs");
      commands.add("-Dmaven.test.skip=true");
      commands.add("--fail-fast");
      commands.add("--nsu");
      commands.add("--batch-mode");
      commands.add("-Denforcer.skip=true");
    }

    // add srcclr file to write the graph information
    String pluginVersion = getPluginVersion();
    // The plugin goal is always added after any custom or compile/install arguments, so those
    // goals run before the scan. With plugin version V the goal reads
    // com.srcclr:srcclr-maven-plugin:V:scan.
    commands.add(
        String.format("com.srcclr:srcclr-maven-plugin:%s:scan", pluginVersion));
    // Tells the plugin to write the graph to the path given as graphFile.
    commands.add("-DheadlessOutputFile=" + graphFile);

    pb.command(commands);

    Utils.logExecutable("Maven", commands, LOGGER, logStream);
    return pb.start();
  }

  private File resolveMvnOrThrow(@Nullable ProcessBuilder pb, String flavorText)
      throws CollectionException {
    final String exeName = "mvn";
    // A configured executable takes precedence. Its existence and executable check is not caught
    // here, so a bad path fails rather than falling back to the system mvn or the wrapper.
    String mavenPath = (String) attributes.get("CUSTOM_MAVEN_EXEC");
    if (!Strings.isNullOrEmpty(mavenPath)) {
      return CollectorUtils.ensureExistsAndExecutable(new File(mavenPath), flavorText);
    }
    try {
      return CollectorUtils.resolveExeOrThrow(exeName, flavorText);
    } catch (CollectionException e) {
      LOGGER.debug("Unable to resolve system Maven, trying the wrapper", e);
      try {
        File mvnw = getOrCreateMvnWrapperFile();
        if (pb != null) {
          Map<String, String> envMap = pb.environment();
          // Passes the wrapper's own directory to the child process as MAVEN_BASEDIR.
          envMap.put("MAVEN_BASEDIR", mvnw.getParent());
        }
        return mvnw;
      } catch (IOException | UnsupportedOperationException ioe) {
        LOGGER.debug("Unable to extract Maven wrapper, good luck", ioe);
        // Rethrows the system-lookup failure rather than the unpacking error, so the caller sees
        // why mvn could not be resolved; the unpacking cause goes only to the debug log.
        throw e;
      }
    }
  }

  private void untarArchiveToDir(
      TarArchiveInputStream tarArchiveInputStream, File extractDestination)
      throws IOException {
    TarArchiveEntry entry;
    // TarArchiveInputStream limits reads to the current entry, so each copy stops at the end of
    // that entry. Directory entries are skipped; directories are created from each file's parent
    // path instead.
    while ((entry = tarArchiveInputStream.getNextTarEntry()) != null) {
      if (entry.isFile()) {
        File curfile = new File(entry.getName());
        File destination = new File(extractDestination, curfile.toString());
        FileUtils.forceMkdir(destination.getParentFile());
        try (FileOutputStream destOutStream = new FileOutputStream(destination)) {
          IOUtils.copy(tarArchiveInputStream, destOutStream);
        }
      }
    }
  }

  /**
   * Uses mkdir, not mkdirs, so the parent must already exist; this is why srcclrHome, mvnw and the
   * versioned directory are created in that order. An existing path of any kind is accepted as it
   * is.
   */
  private void createDirectory(File file) throws IOException {
    if (!file.exists()) {
      if (!file.mkdir()) {
        throw new IOException(String.format("Could not create the file %s!", file.toString()));
      }
    }
  }

  @VisibleForTesting
  File getOrCreateMvnWrapperFile() throws IOException {
    createDirectory(srcclrHome);
    File mvnwDir = new File(srcclrHome, "mvnw");
    createDirectory(mvnwDir);
    File mvnwVersionDir = new File(mvnwDir,
            String.format("maven-wrapper-%s", MAVEN_WRAPPER_VERSION));
    // If the wrapper for this version isn't there yet, it is extracted from the bundled archive
    createDirectory(mvnwVersionDir);
    File mvnwFile = new File(mvnwVersionDir, "mvnw");
    // An existing mvnw means the archive was already unpacked, so later calls skip both unpacking
    // and the permission change.
    if (mvnwFile.exists()) {
      return mvnwFile;
    }
    try (InputStream tarGzMvnwInStream =
                 this.getClass().getClassLoader()
                         .getResourceAsStream(String.format("io/takari/maven-wrapper-%s.tar.gz", MAVEN_WRAPPER_VERSION))) {
      try (GzipCompressorInputStream gzipInputStream = new GzipCompressorInputStream(tarGzMvnwInStream)) {
        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipInputStream)) {
          // Entries are unpacked relative to mvnwDir, not mvnwVersionDir, so the archive's own
          // paths must put mvnw inside the versioned directory for the permission step below to
          // find it.
          untarArchiveToDir(tarIn, mvnwDir);
        }
      }
    }
    // Makes the wrapper executable for the owner only. On a file system without POSIX attributes
    // this throws UnsupportedOperationException, which resolveMvnOrThrow catches along with
    // IOException.
    Files.setPosixFilePermissions(
        mvnwFile.toPath(),
        EnumSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE));
    return mvnwFile;
  }

  private String getPluginVersion() throws IOException {
    // Any value of SRCCLR_MAVEN_VERSION wins over the API lookup. Otherwise the client is asked
    // for the Maven plugin version that matches the serializer's current graph generation.
    String envVersion = System.getenv(PLUGIN_VERSION_ENV);
    if (envVersion != null) {
      return envVersion;
    } else {
      return client.getGenerationVersion(
          BuildSystemClientType.MAVEN,
          ComponentGraphSerializer.getCurrentGeneration());
    }
  }
}
