package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

/**
 * The consent dialog used when the material bottom sheet is not available.
 */
internal class ConsentDialog(context: Context) : Dialog(context) {
    var isCreated = false
    private val behavior = Behavior()

    /**
     * Gives the dialog the same draggable and state calls a bottom sheet has.
     */
    fun behavior() = behavior

    inner class Behavior {
        /**
         * Without a drag to dismiss, a touch outside does not close it either.
         */
        fun setDraggable(draggable: Boolean) {
            // Passing true here also makes the dialog cancelable.
            setCanceledOnTouchOutside(draggable)
        }

        /**
         * 3 is expanded: the dialog fills the width at the bottom of the screen.
         */
        fun setState(state: Int) {
            // Other states are ignored, and the window keeps its current layout.
            if (state == 3) {
                window?.setGravity(Gravity.BOTTOM)
                window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }
}
