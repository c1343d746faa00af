package app.sheets

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.analytics.AnalyticsHolder
import app.telvolio.launch.TelvoLioBaseActivity
import app.prefs.OneTimeClickListener
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.InterceptConstraintLayout

/**
 * Custom bottom sheet for any other necessary dialogs
 */
abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {
    /**
     * Inflated in onCreateView; the views with ids parent and drag_bar are optional, since both
     * lookups allow null.
     */
    abstract val layoutResId: Int

    /**
     * Shows the dialog under an existing activity's scope.
     * @param activity The activity.
     * @param state Not used; the dialog's arguments are always cleared.
     */
    fun show(activity: TelvoLioBaseActivity, state: Bundle? = null) {
        AnalyticsHolder.analytics?.logTagged(javaClass.simpleName, "_DIALOG_SHOW", activity)
        // Arguments are cleared on every show, so state never reaches the dialog.
        arguments = null
        show(activity.supportFragmentManager, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is built, for it to take effect.
        setStyle(STYLE_NORMAL, R.style.TelvoLioWideDialog)
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * [.onCreate] and [.onViewCreated].
     *
     *
     * If you return a View from here, you will later be called in
     * [.onDestroyView] when the view is being released.
     * Next -> [.onViewCreated]
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the dialog attaches the returned view itself.
        return inflater.inflate(layoutResId, container, false)
    }

    /**
     * Called when the fragment is no longer in use.
     */
    override fun onDestroy() {
        super.onDestroy()
        context?.let {
            AnalyticsHolder.analytics?.logTagged(javaClass.simpleName, "_DESTROY", it)
        }
        (activity as? TelvoLioBaseActivity)?.let {
            // Runs only when the host is a TelvoLioBaseActivity; other hosts are not reported
            // to the registry.
            OneTimeClickListener.Registry.resetActivity(it)
        }
    }

    /**
     * Called when the Fragment is no longer resumed.  This is generally
     * tied to [Activity.onPause][Activity.onPause] of the containing
     * Activity's lifecycle.
     */
    override fun onPause() {
        super.onPause()
        context?.let {
            AnalyticsHolder.analytics?.logTagged(javaClass.simpleName, "_PAUSE", it)
        }
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally
     * tied to [Activity.onResume][Activity.onResume] of the containing
     * Activity's lifecycle.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            // This sends the same "_CREATE" tag as onViewCreated, so one showing logs it twice.
            AnalyticsHolder.analytics?.logTagged(javaClass.simpleName, "_CREATE", it)
        }
    }

    /**
     * Called once the fragment's view has been created.
     *
     * The default implementation disables cancelling while the user touches the dialog's content,
     * and dismisses the dialog on a back key release.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            AnalyticsHolder.analytics?.logTagged(javaClass.simpleName, "_CREATE", it)
        }
        // Reset on every view creation so a flag left false by an unfinished touch does not carry
        // over.
        isCancelable = true

        // When the parent view is touched, we will disable all sheet canceling.
        view.findViewById<InterceptConstraintLayout?>(R.id.parent)
            ?.dispatchTouchEventListener = {
                // While a finger is down on the content, the sheet cannot be cancelled; only UP or
                // CANCEL restores it, and MOVE leaves it unchanged.
                when (it.actionMasked) {
                    // If pressed, disallow everything.
                    MotionEvent.ACTION_DOWN -> {
                        isCancelable = false
                    }

                    // If released, allow the canceling.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isCancelable = true
                    }
                }
            }

        // When drag bar is touched, allow the canceling again.
        view.findViewById<View>(R.id.drag_bar)?.setOnTouchListener { _, _ ->
            isCancelable = true
            // Returning false lets the touch go on to the sheet, so dragging still works.
            return@setOnTouchListener false
        }

        // Only the back key's release dismisses, even while isCancelable is false; returning true
        // stops the default cancel from also running, and the press itself is passed on.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                context?.let {
                    AnalyticsHolder.analytics?.logTagged(
                        javaClass.simpleName,
                        "_BACK_BUTTON_DISMISS",
                        it
                    )
                }
                dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
    }

    /**
     * Called when the view previously created by [.onCreateView] has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after [.onStop] and before [.onDestroy].  It is called
     * *regardless* of whether [.onCreateView] returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    open fun onViewDestroyed() {}

    override fun onDestroyView() {
        super.onDestroyView()
        // Subclasses release view references here, after the base class has torn down the view.
        onViewDestroyed()
    }
}
