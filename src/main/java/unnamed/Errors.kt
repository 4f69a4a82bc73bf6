/*
 * Both helpers throw NoWhenBranchMatchedException and never return normally.
 */
package unnamed

fun failUnexpected(): Nothing = throw NoWhenBranchMatchedException()

object ErrorLog {
    fun failUnmatchedBranch(): Nothing = failUnexpected()
}
