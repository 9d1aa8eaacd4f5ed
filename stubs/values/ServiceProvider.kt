// Stand-in name for a lazily made value (Kotlin's Lazy).
package values

typealias ServiceProvider<T> = Lazy<T>
