package com.ralriro.drone.mission.wizard

import android.widget.SeekBar

/** Refreshes the slider label and reports the new value on every change. */
class SliderSeekListener(
    private val handle: WizardActivity.SliderHandle,
    private val onChange: (Double) -> Unit,
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Runs for changes made in code as well as by the user (fromUser is ignored), so onChange also
     * fires then.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        handle.refreshLabel()
        onChange(handle.value)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
