/*
 * Inflates the GXP progress layout into a given container and fills it from a
 * GxpHistoryProgressComponentState. The layout is attached as soon as the component is built,
 * while each child view is looked up lazily on first use in render. render can be called again
 * with new state, and it rewrites the colors, texts, icon and progress bar each time.
 */
package app.gxp.history.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import app.util2.LocaleUtil
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.ExpProgressBar

open class GxpHistoryProgressComponent(container: ViewGroup) {

    /**
     * With attachToRoot true, inflate returns the container itself, so the lazy lookups below
     * search the whole container.
     */
    private val root: View = LayoutInflater.from(container.context)
        .inflate(R.layout.telvolio_gxp_history_progress, container, true)

    private val levelText: TextView by lazy {
        root.findViewById(R.id.gxp_history_progress_level_text)
    }

    private val currentGxpText: TextView by lazy {
        root.findViewById(R.id.gxp_history_progress_current_gxp)
    }

    private val goalGxpText: TextView by lazy {
        root.findViewById(R.id.gxp_history_progress_goal_gxp)
    }

    private val progressBar: ExpProgressBar by lazy {
        root.findViewById(R.id.gxp_history_progress_bar)
    }

    private val imageView: ImageView by lazy {
        root.findViewById(R.id.gxp_history_progress_image)
    }

    open fun render(state: GxpHistoryProgressComponentState) {

        levelText.setTextColor(TelvoLio.colors.primaryText)
        currentGxpText.setTextColor(TelvoLio.colors.accent)
        goalGxpText.setTextColor(TelvoLio.colors.secondaryText)

        // The level number goes into the stage string as plain text, while the GXP amounts go
        // through LocaleUtil.formatNumber.
        levelText.text = SpanFormatter.fillPlaceholder(
            root.context.getString(R.string.telvolio_gxp_history_game_stage_lower),
            state.level.toString()
        )
        currentGxpText.text = LocaleUtil.formatNumber(state.currentGXP)
        goalGxpText.text = SpanFormatter.fillPlaceholder(
            root.context.getString(R.string.telvolio_gxp_history_gxp_slash),
            LocaleUtil.formatNumber(state.goalGXP)
        )

        ImageLoader.loadUrl(imageView, ImageLoader.imageUrl("GameTimeIcon", ImageLoader.ImageFormat.PNG))

        progressBar.setMax(state.goalGXP)
        progressBar.setProgress(state.currentGXP)
        progressBar.setNextRewardValue(state.unitsRewardedAtLevelUp)
    }
}
