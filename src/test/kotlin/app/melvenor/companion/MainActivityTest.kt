package app.melvenor.companion

import app.melvenor.companion.stubs.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test fun startLoadsTheSiteWithTheThreeInterfacesAndResourcesAtTheirIds() {
        assertEquals(site.url, shadowOf(act.web).lastLoadedUrl)
        assertEquals(app.getString(0x7f090000), app.getString(R.string.app_name))
        assertEquals(0x7f0a0005, act.packageManager.getActivityInfo(act.componentName, 0).themeResource.let { if (it == 0) act.applicationInfo.theme else it })
        assertEquals("v42", native.appVersion())
        assertTrue(midi.listPorts().contains("Loopback"))
        assertTrue(audio.caps().contains("\"native\":true"))
        assertTrue(Transport.busy() == false)
        println(RecordingWebView.scripts)
    }
}
