/*
 * Binds one game's GXP progress, unit multiplier, campaign boost countdown and video controls into
 * a row inside the game details page. The init block runs every setup step once, in a fixed order:
 * setupBoost and setupAlertClick both set the multInfo icon and the unitMultLayout click listener,
 * so whichever runs last decides what shows. The countdownTimer is state shared with the details
 * page, which cancels it when the page is destroyed. Tapping the card opens GxpHistoryActivity for
 * the game, and the video button drives the host fragment's player.
 */
package gamedetails.gxphistory

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.details.GameDetailsFragment
import app.dialogs.UnitsDropDialog
import app.base2.GenericDialog
import app.image2.ImageLoader
import app.prefs.OneTimeClickListener
import app.prefs.SpanFormatter
import app.ui.countdown.CountdownTextTimer
import app.util.logEvent
import app.util2.LocaleUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinetia.common.views.ShrinkableConstraintLayout
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.gxphistory.GxpHistoryActivity
import com.brinetia.telvolio.views.ExpProgressBar
import com.brinetia.telvolio.views.graphics.RoundCornerShrinkable
import com.brinetia.telvolio.views.text.TelvoLioTextView
import com.brinetia.loyaltyplaymixlist.data.Campaign
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.CampaignManager
import com.brinetia.loyaltyplaymixlist.utils.Timer
import java.util.Locale

/**
 * Holds the fragment so the video button can read and change its player and autoplay flag, and
 * holds the game that every setup step reads from.
 */
internal open class GxpHistoryViewHolder(
  view: View,
  private val fragment: GameDetailsFragment,
  private val game: Game
) : RecyclerView.ViewHolder(view), Timer {

  // Background and video controls
  private val backgroundView = itemView.findViewById<View>(R.id.game_details_gxp_history_view_background)
  private val videoButton = itemView.findViewById<View>(R.id.game_details_gxp_history_view_video_button)
  /**
   * Handed to the fragment's video player at the end of setupVideoClick, so the player controls
   * this view rather than the holder.
   */
  private val muteButton = itemView.findViewById<ImageView>(R.id.game_details_gxp_history_view_mute_button)

  // Boosted pill UI
  private val boostedPill = itemView.findViewById<View>(R.id.game_details_gxp_history_view_boosted_pill)
  private val boostedPillIcon = itemView.findViewById<ImageView>(R.id.game_details_gxp_history_view_boosted_pill_icon)
  private val boostedPillText = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_boosted_pill_text)

  // Game Info UI
  private val gameTitle = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_game_title)

  // Units UI
  private val unitMultLayout = itemView.findViewById<View>(R.id.game_details_gxp_history_view_unit_mult_layout)
  private val unitTextTitle = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_unit_text_title)
  private val unitTextValue = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_unit_text_value)
  /**
   * The old value and its strikethrough are shown only while a campaign boost is active, and
   * hidden again by hideBoost.
   */
  private val unitTextOldValue = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_unit_text_old_value)
  private val unitTextFadedStrikethrough = itemView.findViewById<View>(R.id.game_details_gxp_history_view_unit_text_faded_strikethrough)
  private val multIcon = itemView.findViewById<ImageView>(R.id.game_details_gxp_history_view_mult_icon)
  /**
   * Its icon is replaced in turn by setupQuestionIcon, setupBoost or hideBoost, and
   * setupAlertClick, so its final image depends on the init order.
   */
  private val multInfo = itemView.findViewById<ImageView>(R.id.game_details_gxp_history_view_mult_info)

  // Boost UI
  private val boostTextView = itemView.findViewById<View>(R.id.game_details_gxp_history_view_boost_text)
  private val boostTextIcon = itemView.findViewById<ImageView>(R.id.game_details_gxp_history_view_boost_text_icon)
  private val boostTextValue = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_boost_text_value)

  // How to earn UI
  private val howToEarn = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_how_to_earn)
  private val startLine = itemView.findViewById<View>(R.id.game_details_gxp_history_view_start_line)

  // History UI
  private val gameTimeTitle = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_game_time_title)
  private val gameTimeIcon = itemView.findViewById<ImageView>(R.id.game_details_gxp_history_view_game_time_icon)
  private val stageLevel = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_stage_level)
  private val progressLeft = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_progress_left)
  private val progressRight = itemView.findViewById<TextView>(R.id.game_details_gxp_history_view_progress_right)
  private val instructions = itemView.findViewById<TelvoLioTextView>(R.id.game_details_gxp_history_view_instructions)
  private val progressBar = itemView.findViewById<ExpProgressBar>(R.id.game_details_gxp_history_view_progress_bar)
  /** Cancelled by the details page when it is destroyed. */
  internal var countdownTimer: CountDownTimer? = null

  /**
   * Order matters: setupAlertClick runs after setupBoost so a units drop overrides both the
   * boosted icon and the multiplier dialog listener that bindMultiplier installed.
   */
  init {
    applyTextColors()
    setupQuestionIcon()
    applyGameIconUrl()
    setupBoost()
    setupAlertClick()
    bindGame(game)
    setupVideoClick()
  }

  // region LOADING
  fun bindGame(game: Game) {
    val context = itemView.context
    // The game time icon URL is built by ImageLoader from a fixed name and format rather than
    // taken from the game.
    ImageLoader.loadUrl(gameTimeIcon, ImageLoader.imageUrl("GameTimeIcon", ImageLoader.ImageFormat.PNG))

    stageLevel.text = SpanFormatter.fillPlaceholder(
      context.getString(R.string.telvolio_gxp_history_game_stage),
      game.gameLevel.toString())
    progressLeft.text = LocaleUtil.formatNumber(game.gxp)
    progressRight.text = SpanFormatter.fillPlaceholder(
      context.getString(R.string.telvolio_gxp_history_gxp_slash),
      LocaleUtil.formatNumber(game.gxpForLevel))
    // The max is set before the progress, so the progress is measured against the level's total;
    // for example, max 500 and progress 320 fills the bar to 64%.
    progressBar.setMax(game.gxpForLevel)
    progressBar.setProgress(game.gxp)
    progressBar.setNextRewardValue(game.unitsRewardedAtLevelUp)
    bindInstructions(context, game)
    // Each bind attaches a new listener to the shrinkable card, wrapping GxpHistoryClickListener,
    // which opens the history screen for the game passed in here.
    itemView.findViewById<ShrinkableConstraintLayout>(R.id.game_details_gxp_history_view_shrink).setOnClickListener(
      OneTimeClickListener(GxpHistoryClickListener(context, game)))
  }

  private fun applyTextColors() {
    TelvoLio.colors.run {
      backgroundView.setBackgroundColor(background)
      boostedPillText.setTextColor(primaryText)
      boostTextValue.setTextColor(secondaryText)
      gameTitle.setTextColor(primaryText)
      gameTimeTitle.setTextColor(primaryText)
      stageLevel.setTextColor(primaryText)
      progressLeft.setTextColor(accent)
      progressRight.setTextColor(secondaryText)
      instructions.setTextColor(primaryText)
      howToEarn.setTextColor(primaryText)
      startLine.setBackgroundColor(divider)
      unitTextTitle.setTextColor(primaryText)
      unitTextValue.setTextColor(primaryText)
    }
  }

  /**
   * METHOD - Icon used for no campaign.
   */
  private fun setupQuestionIcon() {
    ImageLoader.loadImage(multInfo, "icon_question_full")
  }

  /**
   * METHOD - Loads the game icon and updates the game's name underneath it.
   */
  private fun applyGameIconUrl() {
    val iconView = itemView.findViewById<RoundCornerShrinkable>(R.id.game_details_gxp_history_view_round_game_icon)
    val context = itemView.context
    val url = game.imgURL
    // Clears any previous drawable first, so a stale icon is not shown while the new one loads or
    // when loading is skipped.
    iconView.showDrawable(null)
    // Skip loading into a finishing or destroyed activity.
    val activity = context as? Activity
    // A context that is not an Activity gives null for both checks, and null != true holds, so the
    // load still runs in that case.
    if (activity?.isFinishing != true && activity?.isDestroyed != true) {
      Glide.with(context).load(url).into(ImageLoader.ImageAwareTarget(null, url, null, iconView))
    }
    gameTitle.text = game.title
  }

  /**
   * METHOD - Handles multiplier alert icon click
   */
  private fun setupAlertClick() {
    // Without a units drop, the icon and listener set by setupBoost or hideBoost stay in place.
    if (game.unitsDropped) {
      ImageLoader.loadImage(multInfo, "icon_alert")
      unitMultLayout.setOnClickListener(OneTimeClickListener {
        val context = itemView.context
        UnitsDropDialog(context, game, null, null, null).show()
      })
    }
  }

  /**
   * METHOD - Updates boost timer if there is still time left.
   */
  private fun setupBoost() {
    val campaign = game.campaign
    if (campaign != null) {
      ImageLoader.loadImage(boostedPillIcon, "LightningIcon")
      ImageLoader.loadImage(multInfo, "BoostedMultiplierIcon")
      ImageLoader.loadImage(boostTextIcon, "LightningIcon")

      boostedPill.visibility = View.VISIBLE
      unitTextOldValue.visibility = View.VISIBLE
      unitTextFadedStrikethrough.visibility = View.VISIBLE
      // Cancels any earlier timer before replacing it, so two countdowns never write to
      // boostTextValue at once.
      countdownTimer?.cancel()
      countdownTimer = null
      boostTextView.visibility = View.VISIBLE
      // Counts down the campaign's remaining milliseconds in one-second ticks, using the same
      // value for the total and the time in the future. When the countdown ends, it clears
      // inactive campaign games, hides the boost views and reapplies the units drop alert.
      countdownTimer = CountdownTextTimer(
        context = itemView.context,
        showDays = true,
        shouldUseAccent = true,
        bold = true,
        textView = boostTextValue,
        onFinished = {
          // Update game with the boost now ending.
          CampaignManager.removeInactiveCampaignGames()
          hideBoost()
          // A units drop keeps its alert icon and dialog once the boost is gone.
          setupAlertClick()
        },
        originalText = itemView.context.getString(R.string.telvolio_boost_ends_in_lower),
        totalMillis = campaign.timeLeft,
        millisInFuture = campaign.timeLeft,
        countDownInterval = 1000L
      ).start()
      // Shows the boosted multiplier beside the crossed-out base value and points the multiplier
      // dialog at the boosted figure.
      bindMultiplier(campaign)
    } else {
      hideBoost()
    }
  }

  /**
   * Resets the multiplier area to its no-campaign state and logs CAMPAIGN_EXPIRED. It runs both
   * from setupBoost when the game has no campaign and from the countdown's finish.
   */
  private fun hideBoost() {
    ImageLoader.loadImage(multInfo, "icon_question_full")
    boostedPill.visibility = View.GONE
    unitTextOldValue.visibility = View.GONE
    unitTextFadedStrikethrough.visibility = View.GONE
    boostTextView.visibility = View.GONE
    bindMultiplier(null)
    logEvent(itemView.context, "CAMPAIGN_EXPIRED", game.toBundle())
  }

  private fun bindMultiplier(campaign: Campaign?) {
    ImageLoader.loadUrl(multIcon, TelvoLio.currencyIcon)

    // With a campaign, the campaign derives the shown value from game.unitMultiplier. Without one,
    // the base multiplier is shown as is.
    val multiplier = campaign?.applyMultiplier(game.unitMultiplier) ?: game.unitMultiplier
    val formattedMultiplier = SpanFormatter.formatNumber(multiplier)
    campaign?.run {
      // set old multiplier
      unitTextOldValue.text = SpanFormatter.fillPlaceholder(
        itemView.context.getString(R.string.telvolio_x_number),
        SpanFormatter.formatNumber(game.unitMultiplier))
    }
    // set multiplier
    unitTextValue.text = SpanFormatter.fillPlaceholder(
      itemView.context.getString(R.string.telvolio_x_number),
      formattedMultiplier)

    // The listener captures formattedMultiplier as it stands at this bind, so the dialog shows the
    // boosted value until hideBoost rebinds with the base value.
    unitMultLayout.setOnClickListener(OneTimeClickListener {
        showUnitMultiplierDialog(it.context, formattedMultiplier)
    })
  }

  private fun bindInstructions(context: Context, game: Game) {
    // Placeholder order follows the instructions string: reward units, then level twice, then the
    // GXP still needed. For example, gxpForLevel 500 and gxp 320 give 180 for the last slot.
    val placeholderList = listOf(
      game.unitsRewardedAtLevelUp.toString(),
      game.gameLevel.toString(),
      game.gameLevel.toString(),
      LocaleUtil.formatNumber(game.gxpForLevel - game.gxp)
    )
    // The check is strictly greater, so at gxp equal to gxpForLevel the normal instructions still
    // show, with 0 GXP left.
    if (game.gxp > game.gxpForLevel) {
      instructions.text = context.getString(R.string.telvolio_gxp_history_max_level)
      return
    } else {
      instructions.text = SpanFormatter.fillPlaceholders(context.getString(R.string.telvolio_gxp_history_units_instructions), placeholderList)
    }

    // Bold the inserted values
    val boldParts = listOf(
      SpanFormatter.fillPlaceholder(
        context.getString(R.string.telvolio_simple_insertion),
        placeholderList[0]),
      SpanFormatter.fillPlaceholder(
        context.getString(R.string.telvolio_gxp_history_game_stage_lower),
        placeholderList[1]),
      SpanFormatter.fillPlaceholder(
        context.getString(R.string.telvolio_gxp_history_xp),
        placeholderList[3])
    )
    // The bold spans are built from the same placeholder values, so they match text already
    // inserted; the second level slot gets no bold part of its own.
    instructions.setBoldParts(boldParts)

    // Adding currency logo to view
    val logoUrl = TelvoLio.currencyIcon
    // Sizes the logo to the text size so it fits inline with the instruction text.
    val options = RequestOptions()
      .override(instructions.textSizeNoPadding)

    val onLogoLoaded: (Drawable) -> Unit = {
      instructions.setLogo(it)
    }

    // Use software rendering below API 23.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Below API 23, the instructions view is switched to a software layer before the logo is
      // drawn into it.
      instructions.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    // The load is asynchronous, so the logo is added to the instructions only when onLogoLoaded
    // runs.
    Glide
      .with(context)
      .asDrawable()
      .transition(DrawableTransitionOptions.withCrossFade())
      .load(logoUrl)
      .apply(options)
      .into(ImageLoader.DrawableTarget(onLogoLoaded))
  }

  /***
   * METHOD - Dialog about Currency Multipliers
   */
  private fun showUnitMultiplierDialog(context: Context, formattedMultiplier: String) {
    // The event is logged before the dialog is built, with the game's bundle attached.
    logEvent(context, "UNIT_MULTIPLIER_DIALOG_LAUNCHED", game.toBundle())
    GenericDialog(
      context = context,
      dialogType = "UNIT_MULT_EXPLAIN",
      title = SpanFormatter.fillPlaceholders(context.getString(R.string.telvolio_dialog_unit_multiplier_title),
        listOf(formattedMultiplier, TelvoLio.currencyName.uppercase(Locale.getDefault()))),
      message = SpanFormatter.fillPlaceholders(context.getString(R.string.telvolio_dialog_unit_multiplier_message),
        listOf(formattedMultiplier,
          TelvoLio.currencyName.lowercase(Locale.getDefault()),
          TelvoLio.currencyName.lowercase(Locale.getDefault()))),
      positiveString = context.getString(R.string.telvolio_dialog_got_it),
      imageUrl = TelvoLio.currencyIcon
    ).show()
  }

  /**
   * Opens the GXP history screen for the game.
   */
  private class GxpHistoryClickListener(private val context: Context, private val game: Game) : (View) -> Unit {

    /**
     * Lets the class serve as the (View) -> Unit lambda that OneTimeClickListener is given.
     */
    override fun invoke(view: View) = openGxpHistory(view)

    private fun openGxpHistory(view: View) {
      logEvent(context, "GXP_HISTORY_LAUNCHED", game.toBundle())
      val viewIntent = Intent(view.context, GxpHistoryActivity::class.java)
        .putExtra("game_extra", game)
      view.context.startActivity(viewIntent)
      // The slide-up transition is applied only when the view's context is an Activity; otherwise
      // the default transition is used.
      if (view.context is Activity) {
        (view.context as Activity).overridePendingTransition(R.anim.telvolio_slide_from_bottom, R.anim.telvolio_nothing)
      }
    }
  }
  // endregion

  // region VIDEO
  private fun setupVideoClick() {
    videoButton.setOnClickListener {
      when {
        // Branches are checked in order, so pausing wins whenever the player is playing and either
        // currFade is 0 or the game allows pausing. The pause branch sets suppressAutoplay, while
        // both play branches clear it.
        fragment.videoPlayer?.playing == true &&
          (fragment.videoPlayer?.currFade == 0f || game.isVideoPausable) -> {
          fragment.videoPlayer?.fadeIn(false)
          fragment.suppressAutoplay = true; logEvent(it.context, "GAME_DETAILS_PAUSE", game.toBundle())
        }
        // When no branch matches, such as with no player, the tap does nothing.
        fragment.videoPlayer?.hasPlayableSource() == true -> {
          fragment.playVideo(true, true)
          fragment.suppressAutoplay = false
          logEvent(it.context, "GAME_DETAILS_INSTALL_PLAY", game.toBundle())
        }
        fragment.videoPlayer?.currFade == 0f -> {
          fragment.playVideo(true, true)
          fragment.suppressAutoplay = false; logEvent(it.context, "GAME_DETAILS_OFFER_PLAY", game.toBundle())
        }
      }
    }
    // Runs only when the fragment already has a video player; otherwise the mute button is not
    // attached.
    fragment.videoPlayer?.muteButton = muteButton
  }
  // endregion

}
