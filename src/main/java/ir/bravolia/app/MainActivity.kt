package ir.bravolia.app

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // قبل از super.onCreate ثبت شود تا بخشی از لیست دستی پلاگین‌ها باشد.
        registerPlugin(KoodakanShellPlugin::class.java)
        super.onCreate(savedInstanceState)
        // زمان‌بندی تماس دوره‌ای با بازهٔ پیش‌فرض.
        Pulse.schedule(applicationContext)
    }

    override fun load() {
        // افزودن پسوند اپ به UA پیش از بارگذاری.
        findViewById<WebView>(com.getcapacitor.android.R.id.webview)?.let { webView ->
            webView.settings.userAgentString =
                webView.settings.userAgentString + " " + KoodakanEnv.USER_AGENT_SUFFIX
        }
        super.load()
    }

    override fun onStop() {
        super.onStop()
        // Writes in-memory cookies to storage when the activity leaves the foreground, so a
        // process kill does not lose them.
        CookieManager.getInstance().flush()
    }
}
