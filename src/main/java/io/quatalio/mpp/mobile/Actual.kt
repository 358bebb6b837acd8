/*
 * Supplies the Android implementation of the expected platformName function as a fixed string.
 */
package io.quatalio.mpp.mobile

actual fun platformName(): String {
    return "Android"
}
