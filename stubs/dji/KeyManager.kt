// Stand-in for the DJI Mobile SDK v5 KeyManager: an in-memory store of the aircraft's key values.
// Listeners hear every value that is set; actions change the stored flight state.
package dji.v5.manager

import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.StandInError
import java.util.concurrent.CopyOnWriteArrayList

class KeyManager private constructor() {

    private class Listening(val key: DJIKey<*>, val holder: Any, val listener: (Any?, Any?) -> Unit)

    private val values = HashMap<DJIKey<*>, Any?>()
    private val listeners = CopyOnWriteArrayList<Listening>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: DJIKey<T>): T? = synchronized(values) { values[key] as T? }

    /** A write from the app; refused while no aircraft is connected. */
    fun <T> setValue(key: DJIKey<T>, value: T, callback: CommonCallbacks.CompletionCallback) {
        if (!SDKManager.getInstance().aircraftConnected) return callback.onFailure(NOT_CONNECTED)
        put(key, value)
        callback.onSuccess()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> listen(key: DJIKey<T>, holder: Any, listener: (T?, T?) -> Unit) {
        listeners += Listening(key, holder) { old, new -> listener(old as T?, new as T?) }
    }

    fun cancelListen(holder: Any) {
        listeners.removeAll { it.holder === holder }
    }

    fun performAction(
        key: DJIKey<EmptyMsg>,
        param: EmptyMsg,
        callback: CommonCallbacks.CompletionCallbackWithParam<EmptyMsg>,
    ) {
        if (!SDKManager.getInstance().aircraftConnected) return callback.onFailure(NOT_CONNECTED)
        val mode = KeyTools.createKey(FlightControllerKey.KeyFlightModeString)
        val landing = KeyTools.createKey(FlightControllerKey.KeyIsAutoLanding)
        when (key.info) {
            FlightControllerKey.KeyStartGoHome -> put(mode, "GO_HOME")
            // The aircraft reports that it is landing a moment after it takes the action.
            FlightControllerKey.KeyStartAutoLanding ->
                SDKManager.getInstance().main(LANDING_REPORT_MS) { put(landing, true); put(mode, "AUTO_LANDING") }
            FlightControllerKey.KeyStopAutoLanding -> {
                if (getValue(landing) != true) return callback.onFailure(StandInError("NOT_LANDING", "Aircraft is not landing"))
                put(landing, false); put(mode, "GPS")
            }
        }
        callback.onSuccess(param)
    }

    /** Stores a value as the aircraft reports it, and tells its listeners. */
    fun <T> put(key: DJIKey<T>, value: T?) {
        val old = synchronized(values) { values.put(key, value) }
        listeners.filter { it.key == key }.forEach { it.listener(old, value) }
    }

    internal fun clear() {
        synchronized(values) { values.clear() }
        listeners.clear()
    }

    companion object {
        private val NOT_CONNECTED = StandInError("NOT_CONNECTED", "Aircraft not connected")
        private const val LANDING_REPORT_MS = 300L
        private val instance = KeyManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
