/*
 * Runs the publishing script in a child JVM against temporary projects, with HOME, user.home and
 * java.io.tmpdir set to per-instance temporary folders and the stubs folder placed ahead of PATH,
 * then checks exit codes, output and the zip bundle left under the temporary folder.
 */
package scripts

import org.junit.Assert.*
import org.junit.Test
import scala.jdk.CollectionConverters.*

class buildAndPublishPackage2Test:
  val home = os.temp.dir()
  val tmp = os.temp.dir()
  val required = Seq("--organization=org.example", "--name=mylib", "--version=1.2.0", "--secret-key-password=pw4711")

  def publish(dir: os.Path, args: String*): os.CommandResult =
    Run(dir, "buildAndPublishPackage2_sc", args,
      Map("PATH" -> s"${os.pwd / "stubs"}:${sys.env("PATH")}", "HOME" -> home.toString),
      Seq(s"-Duser.home=$home", s"-Djava.io.tmpdir=$tmp"))

  @Test def publishesLocallyAndZipsTheBundle(): Unit =
    val project = os.temp.dir()
    os.write(project / "Lib.scala", "object Lib")
    val result = publish(project, required :+ "--secret-key=key4711"*)
    val output = result.out.text()
    assertEquals(output, 0, result.exitCode)
    // The password and key arguments both contain 4711, so neither value may appear in the output.
    assertFalse(output.contains("4711"))
    val bundle = os.walk(tmp).find(_.last == "bundle.zip").get
    val entries = java.util.zip.ZipFile(bundle.toIO).entries.asScala.map(_.getName).filterNot(_.endsWith("/")).toSet
    // Built from the arguments: org.example becomes org/example, mylib gains the _3 suffix, and
    // version 1.2.0 names the folder and the file stem.
    val folder = "org/example/mylib_3/1.2.0/mylib_3-1.2.0"
    assertEquals(Set(".pom", ".jar", "-sources.jar", "-javadoc.jar").map(folder + _), entries)

  @Test def missingParametersAndFailingCommandsExit2(): Unit =
    val missing = publish(os.temp.dir(), required.filterNot(_.startsWith("--version"))*)
    assertEquals(2, missing.exitCode)
    assertTrue(missing.out.text().contains("Missing parameter version"))
    // with no sources scala-cli fails, after the command is logged
    val failed = publish(os.temp.dir(), required ++ Seq("--gpg-key=gpg1", "--secret-key=bc1")*)
    assertEquals(2, failed.exitCode)
    val output = failed.out.text()
    // With both keys given, the logged command must use only the gpg signer.
    assertTrue(output, output.contains("--signer gpg --gpg-key gpg1") && !output.contains("--signer bc"))
    assertTrue(output.contains("[FATAL] script's command"))
