// Stand-ins for Firebase's event publisher (not served here).
package events

fun interface EventPublisher {
    fun publish(event: PublishedEvent)
}

class PublishedEvent(val payload: Any)
