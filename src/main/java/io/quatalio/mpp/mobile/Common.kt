/*
 * Builds a greeting string around a platform name supplied through a matching actual declaration.
 */
package io.quatalio.mpp.mobile

expect fun platformName(): String

fun createApplicationScreenMessage() : String {
    return "Kotlin Rocks on ${platformName()}"
}
