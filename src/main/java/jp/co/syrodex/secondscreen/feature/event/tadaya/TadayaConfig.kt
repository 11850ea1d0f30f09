/*
 * Decides whether the event is before, during or after its air windows by checking the current
 * time against every schedule entry in the configuration.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

import java.text.SimpleDateFormat
import java.util.Date

class TadayaConfig(val data: TadayaConfigData, val meta: TadayaConfigMeta) {

    val state: TadayaState
        get() {
            var state = TadayaState.AFTER

            val now = Date()
            val formatter = SimpleDateFormat("yyyyMMddHHmmss")
            for (schedule in data.schedule) {
                val start: Date = formatter.parse(schedule.start)
                val end: Date = formatter.parse(schedule.end)
                // Both window ends count as on air. With windows 10:00–11:00 and 13:00–14:00 and
                // the time 12:00, nothing matches but a later window exists, so the result is
                // BEFORE. An empty schedule gives AFTER.
                if (start <= now && now <= end) {
                    return TadayaState.ON_AIR
                } else if (now < start) {
                    state = TadayaState.BEFORE
                }
            }

            return state
        }

}
