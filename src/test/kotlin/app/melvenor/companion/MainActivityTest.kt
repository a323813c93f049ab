package app.melvenor.companion

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import app.melvenor.companion.stubs.MediaStoreProvider
import app.melvenor.companion.stubs.PageLoader
import app.melvenor.companion.stubs.Services
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class MainActivityTest : AppTest() {
    @Test fun startLoadsTheSiteWithTheThreeInterfacesAndResourcesAtTheirIds() {
        assertEquals(site.url, shadowOf(act.web).lastLoadedUrl)
        assertTrue(act.web.settings.javaScriptEnabled && act.web.settings.domStorageEnabled)
        assertEquals("Companion", app.getString(0x7f090000))
        assertEquals(0x7f0a0005, act.packageManager.getActivityInfo(act.componentName, 0).themeResource.takeIf { it != 0 } ?: act.applicationInfo.theme)
        assertEquals("v42", native.appVersion())
        assertTrue(midi.listPorts().contains("\"name\":\"Loopback in\""))
        assertTrue(JSONObject(audio.caps()).getBoolean("native"))
        assertTrue(Services.get(KeepAliveService::class.java) != null)
    }

    @Test fun volumeFollowsTheForcedSpeaker() {
        native.setVolume(0.5)
        val am = app.getSystemService(AudioManager::class.java)!!
        val music = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        assertEquals(Math.round(0.5 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt(), music)
        native.appMenuRun(0); idle()
        assertTrue(JSONArray(native.appMenuItems()).getJSONObject(0).getBoolean("checked"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode); assertTrue(@Suppress("DEPRECATION") am.isSpeakerphoneOn)
        native.setVolume(1.0)
        assertEquals(1.0, native.getVolume(), 0.0)
        assertEquals(music, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        native.appMenuRun(0); native.appMenuRun(9); idle()
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertEquals(2, JSONArray(native.appMenuItems()).length())
    }

    @Test fun exportWritesToDownloadsAndOffersToShare() {
        val store = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val id = native.saveBegin("a/b:c?.txt", "text/plain")
        native.saveChunk(id, Base64.encodeToString("hello ".toByteArray(), 0))
        native.saveChunk(id, Base64.encodeToString("world".toByteArray(), 0))
        native.saveEnd(id); idle()
        val row = store.rows.values.single()
        assertEquals("a_b_c_.txt", row.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(0, row.getAsInteger(MediaStore.Downloads.IS_PENDING))
        val uri = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")
        assertEquals("hello world", app.contentResolver.openInputStream(uri)!!.reader().readText())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("a_b_c_.txt", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(uri, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("f2", native.saveBegin("  ", "text/plain").also { native.saveEnd(it) })
        assertEquals("export", store.rows[2L]!!.getAsString(MediaStore.Downloads.DISPLAY_NAME))
    }

    @Test fun aFileOpenedWithTheAppReachesThePageWhenItIsReady() {
        val f = File(app.cacheDir, "song.txt").apply { writeText("hi") }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(f))); idle()
        assertFalse(act.web.let { shadowOf(it).lastEvaluatedJavascript.orEmpty().contains("__ftOpenFile") })
        native.pageReady()
        assertTrue(script("__ftOpenFile").endsWith("(\"song.txt\",\"text\\/plain\",'aGk=')"))
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f.apply { writeText("ho") }))); idle()
        script("'aG8='")
    }

    @Test fun batteryReadsTheStickyIntent() {
        assertEquals("""{"l":-1,"c":false}""", native.battery())
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        assertEquals("""{"l":90,"c":true}""", native.battery())
    }

    @Test fun surfaceBoostLiftsTheFrameCapAndHidesTheBars() {
        val interval = KeepAliveWebView::class.java.getDeclaredMethod("intervalNs").apply { isAccessible = true }
        assertEquals(0L, interval.invoke(act.web))                          // 60 fps on a 60 Hz display
        act.web.setFrameCap(30); assertEquals(33_333_332L, interval.invoke(act.web))
        native.surfaceFullscreen(true); idle()
        assertTrue(act.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        assertTrue(native.surfaceMaxHz())
        native.surfaceFullscreen(false); idle()
        assertEquals(0, act.window.decorView.systemUiVisibility)
    }

    @Test fun linksToOtherHostsOpenOutside() {
        native.openExternal("https://example.org/x"); idle()
        assertEquals(Uri.parse("https://example.org/x"), shadowOf(act).nextStartedActivity.data)
        val client = shadowOf(act.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(act.web, PageLoader.Request("${site.url}page.html", true)))
        assertTrue(client.shouldOverrideUrlLoading(act.web, PageLoader.Request("https://example.org/y", true)))
        shadowOf(app).checkActivities(true)
        native.openExternal("nothing:here"); idle()
        assertEquals("Aucune application pour ouvrir ceci", ShadowToast.getTextOfLatestToast())
    }

    @Test fun audioProbeMeasuresTheOutputLatency() {
        val r = JSONObject(native.audioProbe())
        val low = r.getJSONObject("lowLatency")
        assertTrue(r.toString(), low.getDouble("latencyMs") > 0 && low.getDouble("latencyMs") < 50)
        assertTrue(r.getJSONObject("none").getInt("buffer") > 0)
    }
}
