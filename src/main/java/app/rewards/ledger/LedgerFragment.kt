/*
 * Base fragment for a paged list. Subclasses supply the adapter, the page loader and the hooks.
 * This class wires a vertical recycler, runs the first load behind a full-screen loader and
 * fetches more pages when the recycler asks. The loading flag blocks overlapping loads, and
 * endReached, set when a page comes back empty, stops further requests. A null result hides the
 * loader without setting endReached, so a later request can try again.
 */
package app.rewards.ledger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.model.Enableable
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.LoaderView
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedAdapter
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedRecycler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class LedgerFragment<T: Enableable> : Fragment() {
    /**
     * This stays null until setupRecycler assigns it.
     */
    protected var adapter: PaginatedAdapter<T>? = null
    private var loading = false
    private var endReached = false

    /**
     * Every follow-up page request passes this as the cursor, while the first load passes 0.
     */
    protected abstract val startTime: Long
    /**
     * Null means the load failed, and an empty list means there are no more items.
     */
    protected abstract suspend fun loadPage(cursor: Long): List<T>?
    protected abstract fun createAdapter(): PaginatedAdapter<T>?
    protected abstract fun reserveSpace(numItemsToAdd: Int)
    protected abstract fun appendItems(itemList: List<T>)
    protected abstract val emptyMessage: CharSequence?
    protected open fun release() { }
    protected abstract fun onItemsFetched(numItemsToAdd: Int)
    protected abstract fun onLoadStarted()
    protected abstract fun attachListeners()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.telvolio_fragment_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler(view)
    }

    private fun setupRecycler(view: View) {
        // A detached fragment sets nothing up and starts no load.
        val context = context ?: return
        val recycler = view.findViewById<PaginatedRecycler>(R.id.telvolio_fragment_recycler)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // A null adapter stops setup, so the recycler stays unwired and no initial load runs.
        adapter = createAdapter() ?: return

        recycler.adapter = adapter
        recycler.layoutManager = layoutManager
        // Listeners are attached after the adapter is assigned, so subclasses can reach it.
        attachListeners()
        recycler.allowFetchOnTouch = true
        recycler.getMoreItems = {
            if (!loading && !endReached) {
                loading = true
                onLoadStarted()

                // The coroutine runs on the main dispatcher, so results touch views on the UI
                // thread.
                GlobalScope.launch(Dispatchers.Main) {
                    val result = loadPage(startTime)
                    if (result != null) {
                        // The hook runs first, then the loader row is removed before the new items
                        // are appended.
                        onItemsFetched(result.size)
                        adapter?.removeLoader()
                        appendItems(result)
                        if (result.isEmpty()) {
                            endReached = true
                        }
                    } else {
                        adapter?.removeLoader()
                    }

                    loading = false
                }
            }
        }

        // The fragment instance outlives its view, so flags kept from an earlier view can skip
        // this load.
        if (!loading && !endReached) {
            loading = true

            val loader = view.findViewById<LoaderView>(R.id.telvolio_fragment_recycler_loader)
            loader.show()
            GlobalScope.launch(Dispatchers.Main) {
                val result = loadPage(0)

                if (result != null)  {
                    // Space is reserved before the items are appended.
                    reserveSpace(result.size)
                    appendItems(result)
                    loader.hide()
                    // An empty first page hides the list and shows the empty holder with
                    // emptyMessage.
                    if (result.isEmpty()) {
                        endReached = true
                        recycler.visibility = View.INVISIBLE
                        view.findViewById<ConstraintLayout>(R.id.telvolio_fragment_recycler_empty_holder).visibility = View.VISIBLE
                        val emptyMessageView = view.findViewById<TextView>(R.id.telvolio_fragment_recycler_empty_text)
                        emptyMessageView.setTextColor(TelvoLio.colors.secondaryText)
                        emptyMessageView.text = emptyMessage
                    }
                } else {
                    loader.hide()
                }
                loading = false
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Subclass cleanup runs after the view is torn down.
        release()
    }
}
