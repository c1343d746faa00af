package app.agegender

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import app.util.copyTextToClipboard
import app.util.createDrawable
import app.image2.ImageLoader
import user.profile.UserProfileUpdater
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.user.User
import com.brinetia.telvolio.views.text.TelvoLioTextView

/**
 * A fragment that displays information to the user about why their device isn't compatible.
 *
 */
class RootDetectedFragment : Fragment() {
  /**
   * Loads the fragment.
   */
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.telvolio_root_detected_fragment, container, false)
  }

  /**
   * This runs after onCreateView, so requireView() does not throw here.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    val userContext = context
    if (userContext != null) {
      // Without a local user nothing below is bound, and the screen keeps the layout's default
      // colors, image and text.
      val user = UserProfileUpdater.getLocalUser(userContext)
      if (user != null) {
        // If the user is not null, proceed. Otherwise, cancel.

        // Set the background
        view?.setBackgroundColor(TelvoLio.colors.background)

        // Bind the text color to the text view
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_root_detected_text)
          .setTextColor(TelvoLio.colors.primaryText)
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_root_detected_subtext)
          .setTextColor(TelvoLio.colors.primaryText)
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_root_detected_code_title)
          .setTextColor(TelvoLio.colors.primaryText)

        // Set the subtext's colored text
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_root_detected_subtext)
          .setColoredText(
            userContext.getString(R.string.telvolio_root_detected_subtext_colored),
            TelvoLio.colors.accent
          )

        // Load the image
        ImageLoader.loadUrl(
          requireView().findViewById(R.id.telvolio_root_detected_image),
          "BrokenRobot"
        )

        // Add the user code display
        bindUserCode(userContext, user)
      }
    }
  }

  /**
   * Displays the user code display.
   *
   * @param user The current user.
   */
  fun bindUserCode(context: Context, user: User) {
    // Display the icon
    ImageLoader
      .loadUrl(requireView().findViewById(R.id.telvolio_copy_text_icon), "CopyIcon")

    // Create the users code text background and add it
    createDrawable(context, R.drawable.telvolio_background_thin_border_10dp)?.let {
      // If createDrawable returns null, the button keeps its layout background.
      DrawableCompat.setTint(it, TelvoLio.colors.divider)
      requireView().findViewById<ConstraintLayout>(R.id.telvolio_copy_text_button)
        .background = it
    }

    // Bind the code
    requireView().findViewById<TelvoLioTextView>(R.id.telvolio_copy_text_code).text = user.uid

    // Bind the code color to the code text view
    requireView().findViewById<TelvoLioTextView>(R.id.telvolio_copy_text_code)
      .setTextColor(TelvoLio.colors.secondaryText)

    // Set the copy icon to copy this data
    requireView().findViewById<ImageView>(R.id.telvolio_copy_text_icon).run {
      // Inside run, this is already the copy icon.
      isClickable = true
      // Moves the icon to the end of its parent's child order, so it draws above overlapping
      // siblings and receives touches before them.
      bringToFront()
      setOnClickListener(CopyClickListener(context, user))
    }
  }

  /**
   * A click listener that copies the user Id to the user's clipboard when the view it's
   * attached to is tapped. Displays a toast to inform the user when it is completed.
   *
   * @param context The context the user clipboard manager should be resource from.
   * @param user The current user.
   */
  private class CopyClickListener(private val context: Context, private val user: User) :
    View.OnClickListener {
    /**
     * Responds to when the view this listener is bound to is clicked.
     *
     * @param view The clicked view.
     */
    override fun onClick(view: View?) {
      // Copy the user ID
      val clipboardLabel =
        context.getString(R.string.telvolio_user_id_clipboard_label)
      // Copies the same uid shown in the code text view, so the clipboard matches what the user
      // sees.
      copyTextToClipboard(context, clipboardLabel, user.uid)

      // Toast that we copied it
      Toast.makeText(context, R.string.telvolio_root_detected_user_id_copied, Toast.LENGTH_SHORT)
        .show()
    }
  }
}
