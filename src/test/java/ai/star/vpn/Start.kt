package ai.star.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.SettingsServer
import java.io.File
import java.time.Duration

/**
 * The launcher's part, with Robolectric as the host: starts the settings and sign-in server of
 * stubs/, opens MainActivity as the launcher intent does, lets the opening settings fetch and the
 * first traffic report answer, then prints the screen's texts and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = SettingsServer(0)
        System.setProperty("remoteConfig.url", "http://localhost:${server.port}/config")
        val intent = App.instance.packageManager.getLaunchIntentForPackage(App.instance.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val status = activity.findViewById<TextView>(R.id.txtStatus)
        val traffic = activity.findViewById<TextView>(R.id.rxTotal)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (status.text != "Fetching VPN Settings..." && traffic.text.isNotEmpty()) break
            Thread.sleep(50)
        }
        for (id in listOf(R.id.txtStatus, R.id.tvExpired, R.id.rxTotal, R.id.txTotal)) {
            println(activity.findViewById<TextView>(id).text)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            JUnitCore.main(Start::class.java.name)
        }
    }
}
