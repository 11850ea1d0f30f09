/*
 * Where the current time falls relative to the configured air windows.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

enum class TadayaState {
    BEFORE,
    ON_AIR,
    AFTER
}
