// Stand-in for a collections helper of another Flutter plugin (not served here).
package util

object CollectionsHelper {
    fun wrap(x: Any?): List<Any?> = listOf(x)
}
