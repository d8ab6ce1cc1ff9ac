package ir.brareren.ai.asr.dialog.base

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import ir.brareren.ai.asr.dialog.utils.getScreenRectPx

/**
 * Base DialogFragment that uses view binding and can be extended by other fragments
 *
 * */
abstract class BaseDialogFragment<VB : ViewBinding>(@LayoutRes private val layoutResId: Int) :
    DialogFragment() {

    /**
     * Null before setupDialog and again after onDestroyView; reading binding outside that span
     * throws.
     */
    private var _binding: VB? = null
    protected val binding: VB
        get() {
            return _binding!!
        }

    /**
     * If other binding classes need to be initialized in other(base) fragments, override this method
     * and return the binding to be initialized
     *
     * *e.g. `return YourBinding.bind(view)`*
     *
     * @param view the inflated view created from the resource layout
     * @return binding to be initialized
     * */
    protected abstract fun inflateBinding(view: View): VB

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // Android requires window features to be requested before content is set, so this must
        // precede setContentView.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val contentView = View.inflate(context, layoutResId, null)
        _binding = inflateBinding(contentView)
        dialog.setContentView(binding.root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        onInitViews(binding.root)
        // Runs after setContentView so the root view already has layout params to resize.
        initWindow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the soft keyboard on the host activity's window, not only on the dialog's.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * @param rootView is binding.root and is for easy access to. e.g. `rootView.findViewById() `
     */
    abstract fun onInitViews(rootView: View)

    /**
     * Sets the width of the dialog's content to 90% of the screen width
     * */
    @SuppressLint("RestrictedApi")
    private fun initWindow() {
        val layoutParams = binding.root.layoutParams
        // For example, a 1080 px wide screen gives a 972 px wide content view.
        layoutParams.width = (getScreenRectPx().width() * 0.9).toInt()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // While any dialog built on this base is showing, further show calls are ignored.
        if (!isShowing) {
            super.show(manager, tag)
            // Set here too: onCreateDialog runs only once the transaction does.
            isShowing = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the views so the binding does not outlive them.
        _binding = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isShowing = true
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShowing = false
    }

    companion object {
        /**
         * One flag in the companion, so it is shared by every instance of every subclass.
         */
        var isShowing = false
    }
}
