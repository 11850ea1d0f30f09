/*
 * Holds the list of air windows that the state check walks.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

data class TadayaConfigData(val schedule: Array<TadayaConfigSchedule>) {
}
