/*
 * Stand-in for the device's network state: Robolectric's active network reports no capability,
 * as if offline; this gives it internet access, as on a connected device, or takes the network away.
 */
package app.melvenor.companion.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object HostNetwork {
    fun online(ctx: Context, on: Boolean = true) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
