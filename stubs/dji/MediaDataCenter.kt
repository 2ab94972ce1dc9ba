// Stand-in for the DJI Mobile SDK v5 media data centre. Its camera sends no picture of its own;
// deliver() hands one frame to the listeners of that frame's format.
package dji.v5.manager.datacenter

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.interfaces.ICameraStreamManager
import java.util.concurrent.ConcurrentHashMap

class MediaDataCenter private constructor() {

    val cameraStreamManager = StandInCamera()

    class StandInCamera : ICameraStreamManager {
        private val listeners = ConcurrentHashMap<ICameraStreamManager.CameraFrameListener, ICameraStreamManager.FrameFormat>()

        override fun addFrameListener(
            index: ComponentIndexType,
            format: ICameraStreamManager.FrameFormat,
            listener: ICameraStreamManager.CameraFrameListener,
        ) {
            listeners[listener] = format
        }

        override fun removeFrameListener(listener: ICameraStreamManager.CameraFrameListener) {
            listeners.remove(listener)
        }

        fun deliver(data: ByteArray, width: Int, height: Int, format: ICameraStreamManager.FrameFormat) {
            listeners.filterValues { it == format }.keys.forEach { it.onFrame(data, 0, data.size, width, height, format) }
        }
    }

    companion object {
        private val instance = MediaDataCenter()

        @JvmStatic
        fun getInstance() = instance
    }
}
