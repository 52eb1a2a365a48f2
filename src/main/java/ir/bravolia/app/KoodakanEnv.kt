package ir.bravolia.app

import android.content.Context
import com.getcapacitor.CapConfig

/** ثابت‌های کلاینت. */
object KoodakanEnv {
    const val USER_AGENT_SUFFIX =
        "KoodakanApp/${BuildConfig.VERSION_NAME} (android; ${BuildConfig.VERSION_CODE})"

    @Volatile private var cachedAppUrl: String? = null

    /** آدرس اپ از capacitor.config (نشانی سرور)؛ در نبود آن، نشانی پیش‌فرض. */
    fun appUrl(context: Context): String {
        cachedAppUrl?.let { return it }
        val url = runCatching { CapConfig.loadDefault(context.applicationContext).serverUrl }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: BuildConfig.APP_URL
        return url.trimEnd('/').also { cachedAppUrl = it }
    }
}
