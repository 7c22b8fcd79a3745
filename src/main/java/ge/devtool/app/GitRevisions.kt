package ge.devtool.app

import app.coverage.GitRevision
import java.io.File

/** The commit (short hash) and branch checked out in [dir], read with `git`; null when [dir] is in no Git work tree. */
fun gitRevision(dir: File): GitRevision? {
    fun git(vararg args: String): String? {
        val process = ProcessBuilder("git", *args).directory(dir).redirectErrorStream(true).start()
        // Reads all output before waiting, so a full output pipe cannot block git.
        val text = process.inputStream.bufferedReader().readText().trim()
        return text.takeIf { process.waitFor() == 0 && it.isNotEmpty() }
    }
    val commit = git("rev-parse", "--short", "HEAD") ?: return null
    // On a detached HEAD this prints "HEAD" as the branch, which becomes a null branch.
    return GitRevision(commit, git("rev-parse", "--abbrev-ref", "HEAD")?.takeIf { it != "HEAD" })
}
