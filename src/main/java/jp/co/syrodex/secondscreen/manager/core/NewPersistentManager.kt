/*
 * Stores three values in the default SharedPreferences that SharedpreferencesManager hands out.
 * Every property read or write goes straight to preferences, so nothing is cached here. reset
 * clears all three values.
 */
package jp.co.syrodex.secondscreen.manager.core

import android.content.SharedPreferences
import com.pelnono.util.SharedpreferencesManager

object NewPersistentManager {
    private val sharedPreferences: SharedPreferences
        get() = SharedpreferencesManager.getIncetance().defaultSharedPreferences

    @JvmStatic
    fun reset() {
        tadayaNickname = null
        tadayaEmail = null
        tadayaNumber = null
    }

    var tadayaNickname: String?
        get() = sharedPreferences.getString("tadayaNickname", null)
        set(tadayaNickname) {
            // Under the SharedPreferences contract, putString with null removes the key. apply
            // writes in the background.
            sharedPreferences.edit().putString("tadayaNickname", tadayaNickname).apply()
        }

    var tadayaEmail: String?
        get() = sharedPreferences.getString("tadayaEmail", null)
        set(tadayaEmail) {
            sharedPreferences.edit().putString("tadayaEmail", tadayaEmail).apply()
        }

    var tadayaNumber: Long?
        get() = if (sharedPreferences.contains("tadayaNumber")) {
            sharedPreferences.getLong("tadayaNumber", 0)
        } else null
        set(tadayaNumber) {
            val edit = sharedPreferences.edit()
            // Setting null removes the key, so the getter returns null again afterwards.
            if (tadayaNumber == null) {
                edit.remove("tadayaNumber").apply()
            } else {
                edit.putLong("tadayaNumber", tadayaNumber).apply()
            }
        }
}
