package com.seltanex.app

import com.seltanex.app.core.AlarmRule
import com.seltanex.app.core.AlertEvent
import com.seltanex.app.core.PidSample
import com.seltanex.app.obd.AlarmEngine
import org.junit.Assert.assertEquals
import org.junit.Test

/** AlarmEngine is pure code (no Android class): plain JUnit. Hysteresis itself: AlarmAlertTest. */
class AlarmEngineTest {

    @Test
    fun breachMustLastSustainSecondsRestartingAfterASafeValueAndResetRearms() {
        fun rule(pid: String, threshold: Double, sustain: Int) = AlarmRule(pid = pid, name = "R$pid", above = true,
            threshold = threshold, hysteresis = 3.0, sustainSeconds = sustain, message = "m$pid")
        val steady = rule("05", 100.0, 1)
        val broken = rule("0C", 6500.0, 1)
        val instant = rule("0F", 70.0, 0)
        val alerts = mutableListOf<AlertEvent>()
        val engine = AlarmEngine({ listOf(steady, broken, instant) }, { "u$it" }, { alerts += it })
        fun feed(pid: String, vararg values: Double) =
            values.forEach { engine.evaluate(PidSample(pid, it, System.currentTimeMillis())) }

        feed("05", 101.0)
        feed("0C", 7000.0)
        feed("05", 99.0)                     // inside the band: the breach goes on
        Thread.sleep(1050)
        assertEquals(0, alerts.size)
        feed("0C", 6000.0, 7000.0)           // a safe value restarts the sustain time
        feed("05", 101.0, 101.0)             // 1 s of breach: one alert, not two
        assertEquals(listOf(AlertEvent("R05", "m05", 101.0, "u05", alerts[0].ts, "05")), alerts)

        feed("0F", 80.0, 80.0)               // sustain 0: the first sample alerts, once
        engine.reset()                       // forgets every state: armed again
        feed("0F", 80.0)
        assertEquals(listOf("R05", "R0F", "R0F"), alerts.map { it.ruleName })
    }
}
