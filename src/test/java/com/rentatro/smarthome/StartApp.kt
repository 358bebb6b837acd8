package com.rentatro.smarthome

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the stand-ins, the stored server choice, the launcher intent, then
 * each screen the app opens until it settles; prints the visible texts of that screen and writes
 * it to target/screenshots/start.png. `-Dstart.user=returning` starts as the seed's signed-in user.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun run() {
        if (System.getProperty("start.user") == "returning") signedIn()
        var screen: Activity = start()
        while (true) {
            var started: android.content.Intent? = null
            runCatching { idleUntil(3_000) { shadowOf(app).nextStartedActivity?.also { started = it } != null } }
            val intent = started ?: break
            screen = open(Class.forName(intent.component!!.className), intent)
        }
        idleUntil(5_000, "the screen to fill") { true }
        Thread.sleep(2_000)
        idleUntil { true }
        println("Screen reached: ${screen.javaClass.name}")
        texts(screen).forEach { println("  $it") }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").also { it.parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
