package core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.Locale
import org.koin.core.context.GlobalContext

/** The device's state as the app reads it: whether it is online, and the locale dates are read in. */
class AppSettings(private val application: Application) {

    val isOnline: Boolean
        get() {
            val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

    val locale: Locale
        get() = Locale.getDefault()

    companion object {
        fun getInstance(): AppSettings = GlobalContext.get().get()
    }
}
