// Stand-in for a Pigeon message reply callback of another Flutter plugin (not served here).
package core

fun interface ResultCallback {
    fun reply(reply: Any?)
}
