/*
 * Works out the next release version from git tags: it keeps tags with the prefix and without a
 * "-SNAPSHOT" ending, parses them, takes the highest, bumps it per --bump and prints
 * "new_version=...". The constructor runs the whole body, so main must store the arguments before
 * forcing the lazy script.
 */
package scripts

/**
 * compute the new version number to use, given the bump option
 *
 * args:
 *   --prefix=... - the prefix of git tags, default "v"
 *   --bump=... - major|minor|patch|keep|none - default: major
 */
final class computeNewVersion$_():

  def args = computeNewVersion_sc.args$
  def scriptPath = """scripts/computeNewVersion.sc"""

  case class Semver(major: Int, minor: Option[Int], patch: Option[Int], suffix: Option[String]):
    /**
     * Missing parts are omitted, and patch prints only when minor exists, e.g. Semver(2, None,
     * Some(3), None) prints "2".
     */
    override val toString: String =
      major.toString +
        minor.fold("")(m => "." + m + patch.fold("")("." + _)) +
        suffix.getOrElse("")

    def bumpMajor(): Semver =
      // Absent parts stay absent, so "3" bumps to "4" and "3.1.2-rc" to "4.0.0".
      copy(major = major + 1, minor = minor.map(_ => 0), patch = patch.map(_ => 0), suffix = None)

    def bumpMinor(): Semver =
      copy(minor = minor.map(_ + 1), patch = patch.map(_ => 0), suffix = None)

    def bumpPatch(): Semver =
      copy(patch = patch.map(_ + 1), suffix = None)

  end Semver

  object Semver:
    val initialVersion = Semver(1, Some(0), Some(0), None)
    val semverRegex = """(\d+)\.?(\d+)?\.?(\d+)?(.+)?""".r

    def parse(tag: String): Semver =
      // Leading non-digits such as the prefix are dropped; a tag with no digits matches no case
      // and throws a MatchError.
      tag.dropWhile(!_.isDigit) match
        case semverRegex(major, minor, patch, suffix) =>
          Semver(major.toInt, Option(minor).map(_.toInt), Option(patch).map(_.toInt), Option(suffix))
  end Semver

  /**
   * Suffixes are ignored, so tags differing only in suffix tie, and None sorts before Some, making
   * "1" lower than "1.0".
   */
  given Ordering[Semver] = Ordering.by[Semver, (Int, Option[Int], Option[Int])](s => (s.major, s.minor, s.patch))

  val tagPrefix = getArg("--prefix", "v")
  val bumpMethod = getArg("--bump", "major")

  // get all git tags
  val gittags = os.proc("git", "tag").call()
  assert(gittags.exitCode == 0) // just in case

  val currentVersion: Option[Semver] =
    gittags.out.text().linesIterator
      .filter(_.startsWith(tagPrefix))
      .filter(!_.endsWith("-SNAPSHOT"))
      .map(Semver.parse).toSeq
      .sorted
      .lastOption

  // any other bump method bumps the patch number
  val newVersion: Semver = (bumpMethod match
    case "keep" | "none" => currentVersion
    case "major"         => currentVersion.map(_.bumpMajor())
    case "minor"         => currentVersion.map(_.bumpMinor())
    case _               => currentVersion.map(_.bumpPatch())
  ).getOrElse(Semver.initialVersion)

  println(s"new_version=$newVersion")

  def getArg(key: String, defaultValue: String): String =
    val prefix = key + "="
    // The first "key=value" argument wins, e.g. "--bump=minor" yields "minor".
    args.filter(_.startsWith(prefix)).headOption.map(_.drop(prefix.length)).getOrElse(defaultValue)

end computeNewVersion$_ // class

object computeNewVersion_sc:
  private var args$opt0 = Option.empty[Array[String]]
  def args$set(args: Array[String]): Unit =
    args$opt0 = Some(args)
  def args$opt: Option[Array[String]] = args$opt0
  def args$: Array[String] = args$opt.getOrElse {
    sys.error("No arguments passed to this script")
  }

  lazy val script = new computeNewVersion$_

  def main(args: Array[String]): Unit =
    args$set(args)
    // forces the lazy script instance, which runs the script body
    script.hashCode()
end computeNewVersion_sc

export computeNewVersion_sc.script as computeNewVersion
