package preferences

import android.app.Application
import android.content.Context
import org.koin.core.context.GlobalContext

/** The app's settings and session values, kept in its shared preferences. */
class AppPreferences(application: Application) {

    private val preferences = application.getSharedPreferences("dap_preferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun getValue(key: String): Any? = preferences.all[key]

    fun getDecrypted(value: String?, key: String): String = TODO("#8")

    companion object {
        fun getInstance(): AppPreferences = GlobalContext.get().get()
    }
}
