package ai.star.vpn

import android.app.Application
import com.github.shadowsocks.Core

/** The running application: MainActivity reaches system services through it, and Core gets it here. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Core.init(this)
    }

    companion object {
        lateinit var instance: App
    }
}
