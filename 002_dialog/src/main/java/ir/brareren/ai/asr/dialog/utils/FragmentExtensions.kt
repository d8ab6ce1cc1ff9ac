/*
 * Small Fragment helpers: a short toast from a string resource, and the display size in pixels as
 * a rect at the origin.
 */
package ir.brareren.ai.asr.dialog.utils

import android.graphics.Rect
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun Fragment.showToast(@StringRes resId: Int) {
    Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show()
}

/**
 * The screen's bounds in pixels.
 */
fun Fragment.getScreenRectPx(): Rect = resources.displayMetrics.let { Rect(0, 0, it.widthPixels, it.heightPixels) }
