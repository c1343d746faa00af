/*
 * Shows one game list as a row whose inner recycler holds the list's games, and pages more games
 * into it on request. bind sets up the layout manager and adapter only on the first bind or when
 * the list id changes, but refreshes the title, the emoji and the page callback on every bind.
 * Subclasses supply the views, the emoji drawing and, through fetchGames, the pages, while the
 * fields below carry setup and paging state across binds of one holder.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.loyaltyplaymixlist.commonviews.ChildSmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.commonviews.Listception
import com.brinetia.loyaltyplaymixlist.commonviews.SmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.loyaltyplaymixlist.mixlist.adapters.ListHolderAdapter
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

abstract class MixlistListHolder(
  val parent: View,
  val factory: MixlistHolderFactory
) : MixlistHolder<MixlistListItem>(parent), Listception {

  private var initialized = false
  private var boundListId: String? = null
  /**
   * True while a page request runs, so further requests from the recycler are skipped until it
   * finishes.
   */
  private var isFetching = false
  /**
   * Key passed to fetchGames: read from GameManager when the holder is made, replaced by a list's
   * own key on setup and by each key a page returns.
   */
  private var lastKey: JSONObject? = GameManager.instance.lastEvaluatedKey

  @SuppressLint("ClickableViewAccessibility")
  override fun setupRecycler(recyclerView: SmoothPaginatedRecycler) {
    // The title's listener always sets SCROLL_TYPE_VIDEO, and the inner recycler's listener picks
    // a type by item count; both change the scroll type of the passed recyclerView.
    getTitleView(parent).setOnTouchListener(MixlistListHolderScrollTouchListener(recyclerView))
    recycler.setOnTouchListener(MixlistListHolderAutoScrollTouchListener(recyclerView))
  }

  override fun bind(item: MixlistListItem) {
    super.bind(item)
    val gameList = item.gameList

    // A holder recycled into another list sets up again with that list's games.
    if (initialized == false || boundListId != gameList.id) {
      initialized = true
      boundListId = gameList.id
      // Paging starts from the key the list came with.
      gameList.lastEvaluatedKey?.let { lastKey = it }
      recycler.layoutManager = createLayoutManager(gameList)
      // The holder's single adapter is reused, and only its games are replaced.
      recycler.adapter = adapter.also {
        it.replaceGames(GameListManager.instance.getGamesInList(gameList))
      }
    }

    getTitleView(parent).text = gameList.title

    val imageView = getImageView(parent)
    if (gameList.emoji.isEmpty()) {
      imageView.visibility = View.GONE
    } else {
      imageView.visibility = View.VISIBLE
      setEmoji(imageView, gameList.emoji)
    }

    onListBound(gameList)

    // Skips a new page request while one is still running; each page goes on from the last key.
    recycler.getMoreItems = {
      if (!isFetching) {
        isFetching = true
        GlobalScope.launch(Dispatchers.Main) {
          // If fetchGames returns (games, null), lastKey becomes null and the next request passes
          // null.
          val (games, key) = fetchGames(parent.context, lastKey)
          lastKey = key
          adapter.addItems(games)
          isFetching = false
        }
      }
    }

    adapter.nestedPosition = adapterPosition
    adapter.rowTitle = gameList.title
  }

  open fun createLayoutManager(gameList: GameList): LinearLayoutManager {
    return LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
  }

  /**
   * Column holders are chosen by the item's isLarge when views are created; when item or its
   * gameList is null, an empty id is passed.
   */
  open val adapter: ListHolderAdapter = object : ListHolderAdapter(parent.context, factory) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return if (item?.gameList?.isLarge == true) {
        factory.createListedGameColumnHolder(parent, item?.gameList?.id ?: "")
      } else {
        factory.createGameColumnHolder(parent, item?.gameList?.id ?: "")
      }
    }
  }

  /**
   * Lazy, so findRecycler runs on first use rather than during construction.
   */
  val recycler: ChildSmoothPaginatedRecycler by lazy { findRecycler(parent) }

  abstract fun findRecycler(view: View): ChildSmoothPaginatedRecycler
  abstract fun getTitleView(view: View): TextView
  abstract fun getImageView(view: View): ImageView
  abstract fun setEmoji(view: ImageView, emoji: String)

  open fun onListBound(gameList: GameList) {}
  /**
   * Default: no games and a null key, so a page request adds nothing and clears lastKey.
   */
  open suspend fun fetchGames(context: Context, lastKey: JSONObject?): Pair<List<Game>, JSONObject?> =
    Pair(emptyList(), null)
}
