package com.obbevia.engine.component.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbevia.scm.core.SCMAuth;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitClonerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Prepends git to args and merges stderr into stdout, so a non-zero exit fails with git's own
   * message. The trimmed output can then be compared directly, as with rev-list --count printing
   * 2.
   */
  private static String git(File dir, String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "git";
    System.arraycopy(args, 0, command, 1, args.length);
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String out = IOUtils.toString(p.getInputStream(), "UTF-8");
    assertEquals(out, 0, p.waitFor());
    return out.trim();
  }

  /**
   * SCMAuth that returns exactly the given values, any of which may be null.
   */
  private static SCMAuth auth(String token, String user, String password) {
    return new SCMAuth() {
      public String getAuthToken() { return token; }
      public String getUsername() { return user; }
      public String getPassword() { return password; }
    };
  }

  @Test
  public void clonesTheBranchAtTheDepthAsked() throws Exception {
    File origin = tmp.newFolder();
    git(origin, "init", "-q", "-b", "main");
    // Three commits go on main; feature then adds a fourth with g.txt, and origin ends back on
    // main, so main is what a clone without a branch checks out.
    for (int i = 0; i < 3; i++) {
      Files.write(new File(origin, "f.txt").toPath(), ("v" + i).getBytes());
      git(origin, "add", ".");
      git(origin, "commit", "-q", "-m", "c" + i);
    }
    git(origin, "checkout", "-q", "-b", "feature");
    Files.write(new File(origin, "g.txt").toPath(), "g".getBytes());
    git(origin, "add", ".");
    git(origin, "commit", "-q", "-m", "feature");
    git(origin, "checkout", "-q", "main");

    // Depth 2 on feature: g.txt must be present, and only two of feature's four commits may be
    // fetched.
    File dest = new File(tmp.getRoot(), "clone");
    new GitCloner.GitCloneBuilder("file://" + origin.getAbsolutePath())
        .withDestinationFolder(dest).withBranch("feature").withDepth(2).build().exec();
    assertTrue(new File(dest, "g.txt").exists());
    assertEquals("2", git(dest, "rev-list", "--count", "HEAD"));

    // No branch and depth 0: main is checked out without g.txt and with all three commits, so 0 is
    // expected to mean no depth limit.
    File full = new File(tmp.getRoot(), "full");
    new GitCloner.GitCloneBuilder("file://" + origin.getAbsolutePath())
        .withDestinationFolder(full).withDepth(0).build().exec();
    assertFalse(new File(full, "g.txt").exists());
    assertEquals("3", git(full, "rev-list", "--count", "HEAD"));
  }

  @Test
  public void failedCloneCarriesGitsOutput() throws Exception {
    // The source folder was never created, so the clone must fail with a message that names it.
    try {
      new GitCloner.GitCloneBuilder("file://" + tmp.getRoot() + "/nothing-here")
          .withDestinationFolder(new File(tmp.getRoot(), "dest")).build().exec();
      fail("expected GitCloneException");
    } catch (GitCloneException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("nothing-here"));
    }
  }

  @Test
  public void putsCredentialsOnlyIntoHttpUrls() {
    // A token alone becomes the userinfo; user and password become user:password with the port
    // kept; an ssh URL stays as given even with a token; null auth changes nothing.
    assertEquals("https://tok@host.example/o/r.git",
        GitCloner.createRepoUrl(auth("tok", null, null), "https://host.example/o/r.git"));
    assertEquals("http://u:p@host.example:8080/o/r.git",
        GitCloner.createRepoUrl(auth(null, "u", "p"), "http://host.example:8080/o/r.git"));
    assertEquals("ssh://git@host.example/o/r.git",
        GitCloner.createRepoUrl(auth("tok", null, null), "ssh://git@host.example/o/r.git"));
    assertEquals("https://host.example/o/r.git", GitCloner.createRepoUrl(null, "https://host.example/o/r.git"));
  }
}
