// Stand-in for the DJI Mobile SDK v5 error type.
package dji.v5.common.error

interface IDJIError {
    fun errorCode(): String
    fun innerCode(): String
    fun hint(): String
    fun description(): String
}

/** The stand-in's one error: a code and what went wrong. */
data class StandInError(val code: String, val text: String) : IDJIError {
    override fun errorCode() = code
    override fun innerCode() = code
    override fun hint() = text
    override fun description() = text
}
