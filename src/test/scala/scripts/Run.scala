package scripts

/** Starts a script's main in a child JVM with the test classpath, in the directory it acts on. */
object Run:
  def apply(dir: os.Path, main: String, args: Seq[String], env: Map[String, String] = Map.empty,
            jvmOptions: Seq[String] = Nil): os.CommandResult =
    val java = os.Path(sys.props("java.home")) / "bin" / "java"
    os.proc(java, jvmOptions, "-cp", sys.props("java.class.path"), s"scripts.$main", args)
      .call(cwd = dir, env = env, check = false, mergeErrIntoOut = true)
