/*
 * Carries the numeric status that comes with the configuration.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

data class TadayaConfigMeta(val status: Int) {
}
