package com.seltanex.app.obd

import com.seltanex.app.core.AlarmRule
import com.seltanex.app.core.AlertEvent
import com.seltanex.app.core.PidSample

/**
 * Amaran berasaskan ambang.
 *
 * - Rearm / hysteresis: selepas alert, tidak syot lagi sehingga nilai balik SELAMAT
 *   (x balik melepasi threshold ± hysteresis). Nilai berlegar tepat di ambang = SATU alert.
 * - Tempoh lanjut (sustainSeconds): breach mesti kekal slagi sekian lama sebelum syot.
 */
class AlarmEngine(
    private val rulesProvider: () -> List<AlarmRule>,
    private val unitFor: (String) -> String,
    private val onAlert: (AlertEvent) -> Unit
) {
    /**
     * Per rule, armed means the next sustained breach may alert, and since marks when the current
     * breach began.
     */
    private class State(var armed: Boolean = true, var since: Long? = null)
    private val states = HashMap<String, State>()

    @Synchronized
    fun evaluate(sample: PidSample) {
        val now = System.currentTimeMillis()
        for (rule in rulesProvider()) {
            if (!rule.enabled || rule.pid != sample.pid) continue
            // State is keyed by rule id and lasts until reset() clears it.
            val st = states.getOrPut(rule.id) { State() }
            val violated = if (rule.above) sample.value > rule.threshold
                           else sample.value < rule.threshold
            val safe = if (rule.above) sample.value <= rule.threshold - rule.hysteresis
                       else sample.value >= rule.threshold + rule.hysteresis

            if (violated) {
                if (st.since == null) st.since = now
                val s = st.since!!
                // With sustainSeconds 0, the first violating sample alerts. With 5, the breach
                // must last 5 s. After that, nothing fires until a safe sample rearms the rule.
                if (st.armed && now - s >= rule.sustainSeconds * 1000L) {
                    st.armed = false
                    onAlert(AlertEvent(rule.name, rule.message, sample.value, unitFor(rule.pid), now, rule.pid))
                }
            } else if (safe) {
                st.armed = true
                st.since = null
            }
            // else: dalam zon hysteresis — tak reset apa-apa (elak flap).
        }
    }

    @Synchronized fun reset() { states.clear() }
}
