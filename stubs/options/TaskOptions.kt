// Stand-in for Google Play services' API call options (not served here).
package options

import actions.PendingIntentAction

class TaskOptions(val action: PendingIntentAction?, val methodKey: Int) {
    class Builder {
        var action: PendingIntentAction? = null
        var methodKey = 0

        fun build() = TaskOptions(action, methodKey)
    }

    companion object {
        fun builder() = Builder()
    }
}
