/*
 * Builds the consent dialog. It first tries the Material BottomSheetDialog through reflection,
 * which avoids a compile-time dependency on that library, and falls back to ConsentDialog on any
 * throwable. Both paths make the dialog non-cancelable, use the same layout, and set the sheet
 * behaviour to non-draggable with state 3. createPresenter wraps a flow in a
 * ConsentDialogController.
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R
import com.cleversolutions.ads.ConsentFlow

internal object ConsentFactory {

    @JvmStatic
    fun createDialog(context: Context): Dialog {
        return try {
            createBottomSheetDialog(context)
        } catch (e: Throwable) {
            ConsentDialog(context).apply {
                setCancelable(false)
                isCreated = true
                setContentView(R.layout.cas_consent_layout)

                behavior().setDraggable(false)
                behavior().setState(3)
            }
        }
    }

    private fun createBottomSheetDialog(context: Context): Dialog {
        val bottomSheetDialogClass = Class.forName(
            "com.google.android.material.bottomsheet.BottomSheetDialog"
        )
        val dialogConstructor = bottomSheetDialogClass.getConstructor(
            Context::class.java
        )
        val dialog = dialogConstructor.newInstance(context) as Dialog

        // Boolean::class.java is the primitive boolean type, which the lookup needs in order to
        // match setCancelable(boolean).
        bottomSheetDialogClass.getMethod("setCancelable", Boolean::class.java)
            .invoke(dialog, false)
        bottomSheetDialogClass.getMethod("setDismissWithAnimation", Boolean::class.java)
            .invoke(dialog, true)
        bottomSheetDialogClass.getMethod("setContentView", Int::class.java)
            .invoke(dialog, R.layout.cas_consent_layout)

        // The behavior's methods are looked up on its runtime class, so setDraggable and setState
        // must exist on that class.
        val behavior = bottomSheetDialogClass.getMethod("getBehavior").invoke(dialog)
        val behaviorClass = behavior.javaClass
        behaviorClass.getMethod("setDraggable", Boolean::class.java)
            .invoke(behavior, false)
        behaviorClass.getMethod("setState", Int::class.java)
            .invoke(behavior, 3)
        return dialog
    }

    @JvmStatic
    fun createPresenter(flow: ConsentFlow, context: Context): ConsentPresenter {
        return ConsentDialogController(flow, context)
    }
}
