// Stand-in for the DJI Mobile SDK v5 callback interfaces.
package dji.v5.common.callback

import dji.v5.common.error.IDJIError

interface CommonCallbacks {
    interface CompletionCallback {
        fun onSuccess()
        fun onFailure(error: IDJIError)
    }

    interface CompletionCallbackWithParam<T> {
        fun onSuccess(result: T)
        fun onFailure(error: IDJIError)
    }

    interface CompletionCallbackWithProgress<T> {
        fun onProgressUpdate(progress: T)
        fun onSuccess()
        fun onFailure(error: IDJIError)
    }
}
