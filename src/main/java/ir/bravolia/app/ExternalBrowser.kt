/*
 * Builds a VIEW intent that opens a link in a browser rather than in whatever app claims the link.
 * intentFor finds the apps that handle a fixed https probe link, and pickBrowserPackage chooses
 * the one package to pin.
 */
package ir.bravolia.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object ExternalBrowser {
    private const val PROBE = "https://example.com/"

    /** منطق خالص (تست‌پذیر): پکیج پیش‌فرض را اگر شد برگردان، وگرنه اولین مرورگر واقعی. */
    fun pickBrowserPackage(defaultPkg: String?, candidates: List<String>, self: String): String? {
        // Rejects null or blank names, this app itself, and "android", which resolution can report
        // when the user has set no default.
        fun ok(p: String?) = !p.isNullOrBlank() && p != self && p != "android"
        if (ok(defaultPkg)) return defaultPkg
        return candidates.firstOrNull(::ok)
    }

    fun intentFor(context: Context, uri: Uri): Intent {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse(PROBE))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val defaultPkg = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        val browsers = pm.queryIntentActivities(probe, 0)
            .map { it.activityInfo.packageName }.distinct()
        val view = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If nothing qualifies, the intent is left unpinned and the system resolves it normally.
        pickBrowserPackage(defaultPkg, browsers, context.packageName)?.let { view.setPackage(it) }
        return view
    }
}
