// Stand-in for the Maven scan plugin that MavenNativeCollector runs, which cannot be had. In each
// module it runs in, it adds the module's dependency graph to the file that headlessOutputFile
// names, written with com.srcclr.sdk.ComponentGraphSerializer.
package com.srcclr.maven;

import com.srcclr.sdk.ComponentGraph;
import com.srcclr.sdk.ComponentGraphContainer;
import com.srcclr.sdk.ComponentGraphSerializer;
import com.srcclr.sdk.Coords;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Adds one graph to headlessOutputFile: rooted at the module, with its resolved artifacts below it
 * along their dependency trails.
 */
@Mojo(name = "scan", requiresDependencyResolution = ResolutionScope.TEST)
public class ScanMojo extends AbstractMojo {
  private static final String BUILD_TYPE = "MAVEN";

  @Parameter(defaultValue = "${project}", readonly = true)
  private MavenProject project;

  @Parameter(defaultValue = "${session}", readonly = true)
  private MavenSession session;

  @Parameter(property = "headlessOutputFile", required = true)
  private File headlessOutputFile;

  @Override
  public void execute() throws MojoExecutionException {
    String filename = Paths.get(session.getExecutionRootDirectory()).relativize(project.getFile().toPath()).toString();
    ComponentGraph root = new ComponentGraph(
        new Coords(BUILD_TYPE, project.getGroupId(), project.getArtifactId(), project.getVersion(), null), filename);
    Map<String, Artifact> artifacts = new HashMap<>();
    for (Artifact artifact : project.getArtifacts()) {
      artifacts.put(artifact.getGroupId() + ":" + artifact.getArtifactId(), artifact);
    }
    for (Artifact artifact : project.getArtifacts()) {
      // The trail runs from the module ("g:a:type:version") down to the artifact itself.
      List<String> trail = artifact.getDependencyTrail();
      ComponentGraph parent = root;
      for (String id : trail.subList(1, trail.size())) {
        String[] parts = id.split(":");
        Artifact step = artifacts.get(parts[0] + ":" + parts[1]);
        parent = child(parent, new Coords(BUILD_TYPE, parts[0], parts[1], parts[parts.length - 1],
            step == null ? null : step.getScope()), filename);
      }
    }
    try {
      ComponentGraphContainer container = new ComponentGraphContainer();
      if (headlessOutputFile.length() > 0) {
        try (InputStream is = new FileInputStream(headlessOutputFile)) {
          container = ComponentGraphSerializer.read(is);
        }
      }
      container.getGraphs().add(root);
      try (OutputStream os = new FileOutputStream(headlessOutputFile)) {
        ComponentGraphSerializer.write(container, os);
      }
    } catch (IOException e) {
      throw new MojoExecutionException("Couldn't write " + headlessOutputFile, e);
    }
  }

  /** The direct of parent with these coordinates, added when it is not there yet. */
  private static ComponentGraph child(ComponentGraph parent, Coords coords, String filename) {
    for (ComponentGraph direct : parent.getDirects()) {
      if (direct.getCoords().getCoordinate1().equals(coords.getCoordinate1())
          && direct.getCoords().getCoordinate2().equals(coords.getCoordinate2())) {
        return direct;
      }
    }
    ComponentGraph direct = new ComponentGraph(coords, filename);
    parent.getDirects().add(direct);
    return direct;
  }
}
