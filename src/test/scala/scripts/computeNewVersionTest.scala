/*
 * Tests the version script by making throwaway git repositories with one empty commit and the
 * given tags, running the script inside them and comparing its last output line, covering the bump
 * names, prefix filtering, numeric ordering, suffixed tags and failure outside a repository.
 */
package scripts

import org.junit.Assert.*
import org.junit.Test

class computeNewVersionTest:
  def repository(tags: String*): os.Path =
    val dir = os.temp.dir()
    os.proc("git", "init", "-q").call(cwd = dir)
    // Tags need a commit to point at; passing the user name and email with -c lets the commit
    // succeed without git configuration.
    os.proc("git", "-c", "user.name=test", "-c", "user.email=test@example.org", "commit", "-q", "--allow-empty",
      "-m", "first").call(cwd = dir)
    tags.foreach(tag => os.proc("git", "tag", tag).call(cwd = dir))
    dir

  def newVersion(dir: os.Path, args: String*): String =
    Run(dir, "computeNewVersion_sc", args).out.lines().last

  @Test def printsTheNextMajorVersionOfTheRepositorysTags(): Unit =
    assertEquals("new_version=2.0.0", newVersion(repository("v1.2.3", "v1.3.0"))) // bump major by default

  @Test def eachBumpMethod(): Unit =
    val dir = repository("v1.2.3")
    for (bump, expected) <- Seq("major" -> "2.0.0", "minor" -> "1.3.0", "patch" -> "1.2.4", "keep" -> "1.2.3",
        "none" -> "1.2.3", "other" -> "1.2.4") do
      assertEquals(bump, s"new_version=$expected", newVersion(dir, s"--bump=$bump"))
    assertEquals("absent parts stay absent", "new_version=3", newVersion(repository("v2")))

  @Test def tagsAreFilteredByPrefixAndOrderedByNumber(): Unit =
    val dir = repository("v1.9.0", "v1.10.0", "v2.0.0-SNAPSHOT", "w5.0.0")
    // Numeric order ranks 1.10.0 above 1.9.0, the w tag lacks the default v prefix, and the
    // snapshot tag is passed over despite its higher major.
    assertEquals("new_version=1.10.0", newVersion(dir, "--bump=keep"))
    assertEquals("new_version=5.0.0", newVersion(dir, "--prefix=w", "--bump=keep"))
    assertEquals("no matching tag", "new_version=1.0.0", newVersion(dir, "--prefix=release", "--bump=minor"))

  @Test def keepPrintsASuffixedTagAsTagged(): Unit =
    assertEquals("new_version=1.3.0-RC1", newVersion(repository("v1.2.3", "v1.3.0-RC1"), "--bump=keep"))

  @Test def stopsWithGitsErrorOutsideARepository(): Unit =
    // Run does not throw on a non-zero exit and merges errors into out, so git's message is
    // readable here.
    val result = Run(os.temp.dir(), "computeNewVersion_sc", Nil)
    assertNotEquals(0, result.exitCode)
    assertTrue(result.out.text().contains("not a git repository"))
