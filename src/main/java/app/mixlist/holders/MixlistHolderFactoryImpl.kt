/*
 * Builds each mixlist view holder by inflating a layout against the parent and wrapping the view
 * in the matching holder class. Passing parent with attachToRoot false gives the view the parent's
 * layout params without adding it, and the holder's owner attaches it later. The list-container
 * holders are also given this factory, and the boosted expiry callbacks are passed straight
 * through without being called here.
 */
package app.mixlist.holders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import app.image2.ImageLoader
import app.mixlist.holders2.BoostedGameCardHolder
import app.mixlist.holders2.BoostedListViewHolder
import app.mixlist.holders2.ComingSoonGameViewHolder
import app.mixlist.holders2.ComingSoonViewHolder
import app.mixlist.holders2.EmojiListHolder
import app.mixlist.holders2.GameCardViewHolder
import app.mixlist.holders2.KeepPlayingHolder
import app.mixlist.holders2.KeepPlayingViewHolder
import app.mixlist.holders2.OldGameViewHolder
import app.mixlist.holders2.PinnedGameViewHolder
import app.mixlist.holders2.TitleHolder
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistFooterItem
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistTitleItem
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.BoostedGameHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.BoostedListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.ComingSoonGameHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.ComingSoonListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.GameColumnViewHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.KeepPlayingGameHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.KeepPlayingListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistGameHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.PinnedGameHolder

class MixlistHolderFactoryImpl() : MixlistHolderFactory {

  /**
   * Title rows pair TitleHolder with their own title layout, separate from the game layouts.
   */
  override fun createTitleHolder(parent: ViewGroup): MixlistHolder<MixlistTitleItem> {
    return TitleHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_mixlist_title, parent, false)
    )
  }

  /**
   * Single game rows use the old-style layout and OldGameViewHolder, not the card layout that
   * column holders use.
   */
  override fun createMixlistGameHolder(parent: ViewGroup): MixlistGameHolder {
    return OldGameViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_old_mixlist_game, parent, false)
    )
  }

  /**
   * The footer needs no subclass: a plain MixlistHolder wraps the inflated footer layout, and this
   * method attaches no behaviour to it.
   */
  override fun createFooterHolder(parent: ViewGroup): MixlistHolder<MixlistFooterItem> {
    return MixlistHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_footer, parent, false)
    )
  }

  /**
   * Pinned games get a dedicated layout and holder, separate from the game-list container layout.
   */
  override fun createPinnedGameHolder(parent: ViewGroup): PinnedGameHolder {
    return PinnedGameViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_pinned_game, parent, false)
    )
  }

  /**
   * Keep-playing game cells use their own layout, while their container below uses the shared
   * game-list layout.
   */
  override fun createKeepPlayingGameHolder(parent: ViewGroup): KeepPlayingGameHolder {
    return KeepPlayingViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_keep_playing, parent, false)
    )
  }

  /**
   * The keep-playing, emoji, coming-soon and boosted lists all inflate
   * telvolio_item_mixlist_game_list. Only the holder class differs, and each also receives this
   * factory.
   */
  override fun createKeepPlayingListHolder(parent: ViewGroup): KeepPlayingListHolder {
    return KeepPlayingHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_mixlist_game_list, parent, false), this
    )
  }

  /**
   * Generic list rows are served by EmojiListHolder, which receives this factory like the other
   * list containers.
   */
  override fun createListHolder(parent: ViewGroup): MixlistListHolder {
    return EmojiListHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_mixlist_game_list, parent, false), this
    )
  }

  /**
   * Coming-soon containers reuse the shared game-list layout, with ComingSoonViewHolder as the
   * only difference.
   */
  override fun createComingSoonListHolder(parent: ViewGroup): ComingSoonListHolder {
    return ComingSoonViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_mixlist_game_list, parent, false), this
    )
  }

  /**
   * Both column holders use the same layout and GameCardViewHolder and differ only in the third
   * argument, which is true here and false in createListedGameColumnHolder.
   */
  override fun createGameColumnHolder(parent: ViewGroup, listId: String): GameColumnViewHolder {
    return GameCardViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_mixlist_game, parent, false), listId, true
    )
  }

  /**
   * listId passes through unchanged, and only the final flag differs from createGameColumnHolder.
   */
  override fun createListedGameColumnHolder(parent: ViewGroup, listId: String): GameColumnViewHolder {
    return GameCardViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_mixlist_game, parent, false), listId, false
    )
  }

  /**
   * onLastBoostExpire goes to BoostedListViewHolder untouched, and this factory never invokes it.
   */
  override fun createBoostedListHolder(parent: ViewGroup, onLastBoostExpire: () -> Unit): BoostedListHolder {
    return BoostedListViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_mixlist_game_list, parent, false), this, onLastBoostExpire
    )
  }

  /**
   * onBoostExpire goes straight to the card holder and receives the pid of the expired game.
   */
  override fun createBoostedGameHolder(parent: ViewGroup, onBoostExpire: (pid: String) -> Unit): BoostedGameHolder {
    return BoostedGameCardHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_boosted_game, parent, false), onBoostExpire
    )
  }

  /**
   * Coming-soon game cells get their own layout, distinct from the regular game card layout.
   */
  override fun createComingSoonGameHolder(parent: ViewGroup): ComingSoonGameHolder {
    return ComingSoonGameViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.telvolio_item_coming_soon_game, parent, false)
    )
  }

  /**
   * Returns whatever ImageLoader.loaderDrawable gives for this context, and the nullable return
   * type allows no divider.
   */
  override fun getDivider(context: Context): Drawable? {
    return ImageLoader.loaderDrawable(context)
  }
}
