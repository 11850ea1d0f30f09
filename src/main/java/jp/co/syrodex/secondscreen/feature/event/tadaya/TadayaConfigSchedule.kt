/*
 * One air window, with both times as yyyyMMddHHmmss strings.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

data class TadayaConfigSchedule(val start: String, val end: String) {
}
