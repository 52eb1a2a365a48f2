/*
 * Checks how a browser package is chosen. A usable default wins. Otherwise the first candidate
 * that is not blank, not this app and not "android" is taken, and null is returned when no
 * candidate is left.
 */
package ir.bravolia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ExternalBrowserTest {

    @Test
    fun pickBrowserPackageRules() {
        val self = "ir.bravolia.app"
        assertEquals("org.a", ExternalBrowser.pickBrowserPackage("org.a", listOf("org.b"), self))
        for (default in listOf(null, "", " ", self, "android")) {
            assertEquals(
                "org.b",
                ExternalBrowser.pickBrowserPackage(default, listOf("", self, "android", "org.b", "org.c"), self)
            )
        }
        assertNull(ExternalBrowser.pickBrowserPackage(null, listOf(self, "android"), self))
    }
}
