// Stand-in for another Flutter plugin's pending result holder (not served here).
package holders

interface ResultHolder {
    val value: Any?

    fun deliver(value: Any?)
}
