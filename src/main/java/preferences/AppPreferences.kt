package preferences

import android.app.Application
import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.koin.core.context.GlobalContext

/** The app's settings and session values, kept in its shared preferences. */
class AppPreferences(application: Application) {

    private val preferences = application.getSharedPreferences("dap_preferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun getValue(key: String): Any? = preferences.all[key]

    /**
     * A value that the app keeps encrypted: Base64 of a 12-byte IV and the AES/GCM cipher text,
     * under the AES key kept (Base64) in the preference keyName.
     */
    fun getDecrypted(value: String?, keyName: String): String {
        val bytes = Base64.decode(value ?: return "", Base64.NO_WRAP)
        val key = SecretKeySpec(Base64.decode(getString(keyName) ?: return "", Base64.NO_WRAP), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }

    companion object {
        fun getInstance(): AppPreferences = GlobalContext.get().get()
    }
}
