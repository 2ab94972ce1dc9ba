// Stand-in for the DJI Mobile SDK v5 manager interfaces.
package dji.v5.manager.interfaces

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent

interface SDKManagerCallback {
    fun onRegisterSuccess()
    fun onRegisterFailure(error: IDJIError?)
    fun onProductDisconnect(productId: Int)
    fun onProductConnect(productId: Int)
    fun onProductChanged(productId: Int)
    fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int)
    fun onDatabaseDownloadProgress(current: Long, total: Long)
}

/**
 * Keeps only the SDK stream manager's frame listener methods.
 */
interface ICameraStreamManager {
    /**
     * Two of the SDK's frame formats.
     */
    enum class FrameFormat { NV21, RGBA_8888 }

    interface CameraFrameListener {
        fun onFrame(frameData: ByteArray, offset: Int, length: Int, width: Int, height: Int, format: FrameFormat)
    }

    fun addFrameListener(index: ComponentIndexType, format: FrameFormat, listener: CameraFrameListener)
    fun removeFrameListener(listener: CameraFrameListener)
}
