/*
 * Publishes a package to the local repository with scala-cli, then copies the published poms,
 * jars, sources and docs into a temporary folder laid out by its coordinates and zips that folder
 * into bundle.zip. Inputs are read from `--key=value` arguments while the class is constructed, so
 * main must store the arguments before forcing construction. The publish command's last output
 * line supplies both the local folder and the coordinates used for naming. Any failing command
 * prints an error and exits with status 2.
 */
package scripts

final class buildAndPublishPackage2$_ :
  def args: Array[String] = buildAndPublishPackage2_sc.args$

  def scriptPath: String = "scripts/buildAndPublishPackage2.sc"

  // UTILS

  def call(command: String, cwd: os.Path = os.pwd): Seq[String] = {
    // secrets passed on the command line are masked before being printed
    val loggedCommand = command.replaceAll("(--secret-key(?:-password)?) \\S+", "$1 ***")
    println(Console.BLUE + s"command: $loggedCommand" + Console.RESET)
    // Splitting on single spaces means no argument may itself contain a space.
    val commandArray = command.split(" ")
    val commandResult = os.proc(commandArray).call(cwd = cwd, check = false)
    if(commandResult.exitCode != 0)
      println(Console.WHITE + Console.RED_B +
              s"[FATAL] script's command ${Console.YELLOW}${commandArray(0)}${Console.WHITE} returned ${commandResult.exitCode} " + Console.RESET)
      // Exit ends the process; the empty Seq only satisfies the return type.
      System.exit(2)
      Seq.empty[String]
    else
      commandResult.out.lines()
  }

  // the organization's dots become nested folders, followed by the remaining coordinates
  def toFolderPath(coordinates: Array[String]): os.RelPath = {
    // For example Array("org.example", "lib", "1.0") becomes org/example/lib/1.0.
    os.RelPath((coordinates(0).split("\\.") ++ coordinates.drop(1)).toIndexedSeq, 0)
  }

  import java.io.File

  def copyPublishedFiles(folder: String): Unit = {
    os.list(publishedFolder / folder).foreach { path =>
      val artefactFullName = path.last
      // Inserts the version after the artefact name, e.g. "lib.jar" becomes "lib-1.0.jar" when
      // version is 1.0.
      val targetName = artefactFullName.replace(artefactName, artefactName + "-" + version)
      println(s"${Console.GREEN}- copying $targetName ...${Console.RESET}")
      os.copy(path, bundleFolderPath / targetName)
    }
  }

// get arguments by key
  def getArg(key: String) = {
    maybeArg(key).getOrElse{
      println(Console.WHITE + Console.RED_B + s"Missing parameter $key" + Console.RESET)
      System.exit(2)
      ""
    }
  }

  def maybeArg(key: String): Option[String] = {
    val prefix = s"--$key="
    // Only the first matching argument counts; "--name=" yields Some("").
    args.filter(_.startsWith(prefix)).headOption.map { arg =>
      arg.drop(prefix.length)
    }
  }

  // inputs
  val organization = getArg("organization")
  val name = getArg("name")
  val version = getArg("version")
  val secretKeyPassword = getArg("secret-key-password")
  val maybeGpgKey = maybeArg("gpg-key")
  val maybeSecretKey = maybeArg("secret-key")
  /**
   * A gpg key takes precedence over a secret key; with neither, no signer options are passed.
   */
  val signer = maybeGpgKey match
    case Some(key) => s"--signer gpg --gpg-key $key"
    case None => maybeSecretKey match
      case Some(key) => s"--signer bc --secret-key $key"
      case None => ""

  // code
  println(s"${Console.GREEN}publishing package locally ...${Console.RESET}")
  val command = s"""scala-cli publish local . --organization $organization --name $name --project-version $version --secret-key-password value:$secretKeyPassword $signer"""

  val (publishedFolder, coordinates) = {
    val ivyLocation = call(command).last.trim
    // Keeps the path from the organization onward, e.g. "~/.ivy2/local/org.example/lib/1.0" gives
    // Array(org.example, lib, 1.0).
    val coordinates = ivyLocation.drop(ivyLocation.indexOf(organization)).split("/")
    // A leading "~" is expanded to the user's home directory.
    val folder = if (ivyLocation.startsWith(s"~${File.separator}"))
      then os.Path(new File(System.getProperty("user.home") + ivyLocation.substring(1)))
      else os.Path(new File(ivyLocation).getAbsoluteFile)
    (folder, coordinates)
  }
  /**
   * The second-to-last coordinate, e.g. "lib" from the example above.
   */
  val artefactName = coordinates.dropRight(1).last

  println(s"${Console.GREEN}published ${coordinates.mkString(":")} to $publishedFolder${Console.RESET}")

  // prepare the bundle folder
  val tempDir = os.temp.dir(prefix = "sonatype-deployment-package-")
  val bundleFolderPath = tempDir / toFolderPath(coordinates)
  os.makeDir.all(bundleFolderPath)

  println(s"${Console.GREEN}preparing sonatype bundle in $bundleFolderPath ...${Console.RESET}")

  copyPublishedFiles("poms")
  copyPublishedFiles("jars")
  copyPublishedFiles("srcs")
  copyPublishedFiles("docs")

  // prepare the bundle archive
  println(s"${Console.GREEN}creating bundle archive ...${Console.RESET}")
  val bundleArchivePath = tempDir / "bundle.zip"
  // Runs inside tempDir, so the archive stores paths relative to it.
  call(s"zip -r bundle.zip ${bundleFolderPath.relativeTo(tempDir)}", tempDir).foreach(println)
  call(s"ls -l $bundleArchivePath").foreach(println)

end buildAndPublishPackage2$_

object buildAndPublishPackage2_sc:
  private var args$opt0: Option[Array[String]] = Option.empty
  def args$set(args: Array[String]): Unit =
    args$opt0 = Some(args)
  def args$opt: Option[Array[String]] = args$opt0
  def args$: Array[String] =
    // Fails unless main has already stored the arguments.
    args$opt.getOrElse{sys.error("No arguments passed to this script")}

  lazy val script = new buildAndPublishPackage2$_

  def main(args: Array[String]): Unit =
    args$set(args)
    script.hashCode() // hashCode = trick to enforce the initialization of script

export buildAndPublishPackage2_sc.script as buildAndPublishPackage2
