/*
 * Tests BootReceiver on ACTION_BOOT_COMPLETED. When auto-start is configured, it must start
 * Elm327Service with ACTION_CONNECT, and MainActivity when opening the dashboard on boot is set.
 * It must start nothing when auto-start is off or no Bluetooth MAC is set.
 */
package com.seltanex.app

import android.content.Intent
import com.seltanex.app.core.AdapterType
import com.seltanex.app.core.ObdConfig
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.service.BootReceiver
import com.seltanex.app.service.Elm327Service
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BootReceiverTest : AppTest() {

    @Test
    fun bootStartsTheServiceWhichConnectsWhenConfigured() {
        startAdapter()
        // With this set, MainActivity must be started as well as the service.
        Prefs.openDashboardOnBoot = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        val started = shadowOf(app).peekNextStartedService()
        assertEquals(Elm327Service::class.java.name, started.component?.className)
        assertEquals(Elm327Service.ACTION_CONNECT, started.action)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        runStartedService()
        waitFor("Connected") { ObdSession.connection.value is ConnectionState.Connected }
    }

    @Test
    fun bootDoesNothingWhenAutoStartIsOffOrNoAdapterIsSet() {
        // Auto-start off starts nothing, even with a usable Wi-Fi configuration.
        Prefs.autoStartOnBoot = false
        Prefs.saveConfig(ObdConfig(AdapterType.WIFI, wifiHost = "127.0.0.1"))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)

        Prefs.autoStartOnBoot = true
        // Auto-start on with an empty Bluetooth MAC also starts nothing.
        Prefs.saveConfig(ObdConfig(AdapterType.BLUETOOTH, btMac = ""))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }
}
