/*
 * Stores the registration fields through NewPersistentManager and wraps NewApiManager calls in
 * Bolts tasks. The calls run as register, then save, then apply. apply reads the fields that
 * register saved, and a user counts as registered once a number is stored.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

import bolts.Task
import jp.co.syrodex.secondscreen.manager.core.NewPersistentManager
import jp.co.syrodex.secondscreen.manager.network.NewApiManager

object TadayaService {

    val isRegistered: Boolean
        get() {
            return NewPersistentManager.tadayaNumber != null
        }

    fun load(): TadayaData {
        with(NewPersistentManager) {
            return TadayaData(tadayaNickname, tadayaEmail, tadayaNumber)
        }
    }

    /**
     * Writes all three fields, null ones included, then reads them back so the caller gets the
     * stored values.
     */
    fun save(data: TadayaData): TadayaData {
        with(NewPersistentManager) {
            tadayaNickname = data.nickname
            tadayaEmail = data.email
            tadayaNumber = data.number
        }

        return load()
    }

    fun checkState(): Task<TadayaState> {
        return NewApiManager.tadayaConfig()
                .continueWithTask { task: Task<TadayaConfig> ->
                    Task.callInBackground { task.result.state }
                }
    }

    /**
     * Nickname must be non-null, and number may be null. On success, a number in the response
     * replaces the local one before saving. Otherwise the task yields null.
     */
    fun register(data: TadayaData): Task<TadayaData?> {
        return NewApiManager.tadayaRegist(data.nickname!!, data.number)
                .continueWithTask { task: Task<Map<String, Any>> ->
                    Task.callInBackground {
                        if (task.result["regist"] as Boolean) {
                            if (task.result.containsKey("number")) {
                                data.number = (task.result["number"] as Number).toLong()
                            }
                            TadayaService.save(data)
                        } else {
                            null
                        }
                    }
                }
    }

    /**
     * Nickname, email and number must all be stored, or the call throws before any request is
     * sent.
     */
    fun apply(fid: String): Task<Boolean> {
        val data = TadayaService.load()
        return NewApiManager.tadayaApply(fid, data.nickname!!, data.email!!, data.number!!)
                .continueWithTask { task: Task<Map<String, Any>> ->
                    Task.callInBackground { task.result["status"] as Boolean }
                }
    }

}
