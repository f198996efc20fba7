package org.ixvanor.aparcado

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else listOf()

/** The texts that the screen shows, top to bottom. */
fun pantalla(a: Activity) = vistas(a.window.decorView).filter { it is TextView && it.isShown && it.text.isNotEmpty() }.joinToString("\n") { (it as TextView).text }

/** Not a test: starts the app under Robolectric through the launcher intent, prints its screen and
 *  writes target/pantalla.png. Run with: mvn test -Dtest=Arranque */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test fun arrancar() {
        val app = RuntimeEnvironment.getApplication()
        val act = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        println(pantalla(act))
        val raiz = act.window.decorView
        val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        File("target/pantalla.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: target/pantalla.png")
    }
}
