/*
 * Shows a game's GXP history in a paginated list, for a Game passed in the intent under
 * "game_extra". onCreate sets the layout, back button and background colour, then calls
 * loadHistory only when the extra is present. loadHistory binds a new HistoryAdapter and adds a
 * header row first. A game that is not installed gets a placeholder and no request. Otherwise a
 * loading row is shown while a key lookup runs on IO. A failure shows an error dialog and drops
 * the loader. A success parses the "gxpHistory" array into entries, swaps the loader for them,
 * logs the count and adds a placeholder when nothing came back.
 */
package com.brinetia.telvolio.gamedetails.gxphistory

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.route.RouteResult
import app.util.executeRequest
import app.util.logEvent
import app.telvolio.launch.TelvoLioBaseActivity
import app.base2.ErrorDialog
import app.gxp.history.adapter.GxpHistoryBaseEntry
import app.gxp.history.adapter.GxpHistoryEntry
import app.gxp.history.adapter.GxpHistoryHeaderEntry
import app.gxp.history.adapter.GxpHistoryPlaceholderEntry
import app.gxp.history.adapter.HistoryAdapter
import app.network.loyalty.KeyLookupRequest
import app.network.loyalty.LoyaltyRepository
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedRecycler
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class GxpHistoryActivity : TelvoLioBaseActivity(), LifecycleOwner {
    // Row shown while the history is being fetched
    class LoadingItem(viewType: Int) : GxpHistoryBaseEntry(viewType) {
        override fun isEnabled(): Boolean {
            return true
        }
    }

    /**
     * Set only inside loadHistory, so it stays null when the intent carries no game.
     */
    private var paginatedRecycler: PaginatedRecycler? = null

    private fun loadHistory(game: Game) {
        paginatedRecycler = findViewById(R.id.gxp_history_activity_content_view)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val historyAdapter = HistoryAdapter(this)
        paginatedRecycler?.setAdapter(historyAdapter)
        paginatedRecycler?.setLayoutManager(layoutManager)

        // Empties the new adapter so the header added next is always the first row.
        historyAdapter.items.clear()
        historyAdapter.notifyDataSetChanged()

        historyAdapter.addItem(GxpHistoryHeaderEntry(game))

        // Not installed: the placeholder follows the header and the method returns before any
        // loader or network request.
        if (!game.isInstall) {
            logEvent(this, "GXP_HISTORY_LAUNCHED_NO_INSTALL", game.toBundle())

            historyAdapter.addItem(GxpHistoryPlaceholderEntry())
            return
        }

        // The loader goes last and is removed on both the failure and the success path.
        historyAdapter.addItem(LoadingItem(0))

        // Runs on Main so adapter changes happen on the UI thread; the request itself is
        // dispatched to IO. The job belongs to this activity and is cancelled when it is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            val activity = this@GxpHistoryActivity

            val packageName = game.packageNumber
            // The request runs on Dispatchers.IO and the coroutine suspends until it returns, so
            // the code below runs on Main.
            val routeResult = executeRequest(LoyaltyRepository.instance.client, activity, Dispatchers.IO, KeyLookupRequest(packageName))

            when (routeResult) {
                is RouteResult.Failure -> {
                    ErrorDialog(activity, routeResult.domain, routeResult.message, routeResult.code)

                    historyAdapter.removeLoader()
                }

                is RouteResult.Success -> {
                    val jsonResponse = routeResult.data

                    val jsonArray = JSONParser.getJSONArray(jsonResponse, "gxpHistory")

                    val items = ArrayList<GxpHistoryEntry>()

                    for (i in 0 until jsonArray.length()) {
                        // A null element becomes an empty JSONObject, so every index yields one
                        // entry; e.g. an array of length 3 always gives 3 items and logs 3.
                        val jsonObject = JSONParser.getJSONObjectAt(jsonArray, i) ?: JSONObject()

                        items.add(GxpHistoryEntry(jsonObject))
                    }

                    // The loader is removed before adding entries, so the entries follow the
                    // header directly.
                    historyAdapter.removeLoader()
                    historyAdapter.addItems(items)

                    val params = Bundle()
                    params.putInt("NUM_GXP_HISTORY_ITEMS", items.size)
                    logEvent(activity, "GXP_HISTORY_FETCH_SUCCESS", params)

                    // An empty array logs NUM_GXP_HISTORY_ITEMS as 0 and shows the placeholder
                    // under the header.
                    if (items.isEmpty())
                        historyAdapter.addItem(GxpHistoryPlaceholderEntry())
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Applied after super.onBackPressed so the screen slides down as it closes.
        overridePendingTransition(R.anim.telvolio_nothing, R.anim.telvolio_slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.telvolio_activity_gxp_history)

        val backButton = findViewById<View>(R.id.gxp_history_activity_back_button)
        // Routing through onBackPressed gives the on-screen button the same slide-down exit as the
        // system back key.
        backButton.setOnClickListener { this.onBackPressed() }

        backButton.rootView.setBackgroundColor(TelvoLio.colors.background)

        // as? yields null when the extra is missing or not a Game, and the list is then never set
        // up.
        val game = intent.getSerializableExtra("game_extra") as? Game

        if (game != null)
            loadHistory(game)
    }
}
