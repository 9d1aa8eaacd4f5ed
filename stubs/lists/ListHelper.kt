// Stand-in for a collections helper of another Flutter plugin (not served here).
package lists

object ListHelper {
    fun asList(vararg items: Any?): List<Any?> = items.toList()
}
