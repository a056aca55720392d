/*
 * Runs a goods search screen. Typing in the search box asks for matching keyword templates and
 * switches between the suggestion list and the hot/history panel, while hot keywords load once
 * into a tag flow. Starting a search from the menu button, a suggestion, a history entry or a hot
 * tag goes through openSearchResult. It records the key in a stored history list, then opens the
 * result screen with the key as the "key" extra. The history list is shared by the history adapter
 * and Hawk storage, and saveHistory updates both together.
 */
package com.solleza.fresh.mall.goods.ui.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.orhanobut.hawk.Hawk
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.TemplateSearchKey
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.goods.GoodsSearchApi
import com.solleza.fresh.mall.goods.adapter.TagAdapter
import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.android.synthetic.main.item_search_history.view.*

class SearchActivity : BaseActivity(), TextWatcher {
    // Empty text brings back the hot/history panel without a request. Any other text starts a
    // template lookup whose result KeyListCallback applies.
    override fun afterTextChanged(text: Editable) {
        if (text.isEmpty()) {
            rv_search_key.visibility = View.GONE
            findViewById<View>(R.id.layout_hot_and_history).visibility = View.VISIBLE
        } else {
            // Each edit makes its own request with a fresh GoodsSearchApi.
            GoodsSearchApi().searchKeywordTemplates(text.toString(), KeyListCallback(this))
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    // Backing list for the history adapter and the value stored under HAWK_KEY_SEARCH_HISTORY. It
    // is filled from storage in initData.
    private val searchHistory = ArrayList<String>()

    // Shows the matching search keys, or the hot/history panel when there are none
    class KeyListCallback(private val activity: SearchActivity) : ModelCallback<List<TemplateSearchKey>> {
        // An empty result is handled like empty text. A non-empty result replaces any earlier
        // suggestion adapter with a new one.
        override fun onSuccess(t: List<TemplateSearchKey>) {
            if (t.isEmpty()) {
                activity.rv_search_key.visibility = View.GONE
                activity.findViewById<View>(R.id.layout_hot_and_history).visibility = View.VISIBLE
            } else {
                val keyAdapter = ItemAdapter<TemplateSearchKey>(R.layout.item_search_history, t, { view: View, data: TemplateSearchKey ->
                    view.tv_key.text = data.key
                    // The list is hidden before results open, so coming back to this screen shows
                    // the hot/history panel.
                    view.tv_key.setOnClickListener {
                        activity.rv_search_key.visibility = View.GONE
                        activity.findViewById<View>(R.id.layout_hot_and_history).visibility = View.VISIBLE
                        activity.openSearchResult(data.key)
                    }
                }, null)

                activity.rv_search_key.adapter = keyAdapter
                activity.rv_search_key.visibility = View.VISIBLE
                activity.findViewById<View>(R.id.layout_hot_and_history).visibility = View.GONE
            }
        }

        override fun onFailure(message: String?) {
        }
    }

    override fun initData() {
        loadHotKeywords()

        tv_menu.setOnClickListener {
            val key = et_search.text.toString()
            if (key.isNotEmpty()) {
                openSearchResult(key)
            }
        }

        // A null read, meaning nothing is stored, leaves the history empty. History is read before
        // the adapter is built, so the first render shows the stored entries.
        val history = Hawk.get<ArrayList<String>>("HAWK_KEY_SEARCH_HISTORY")
        if (history != null) {
            searchHistory.addAll(history)
        }

        rv_history.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_history.adapter = ItemAdapter<String>(R.layout.item_search_history, searchHistory, { view: View, data: String ->
            view.tv_key.text = data
            view.tv_key.setOnClickListener { openSearchResult(data) }
        }, null)
        // Clears both the stored copy and the in-memory list, then redraws the adapter from the
        // now-empty list.
        iv_delete.setOnClickListener {
            Hawk.delete("HAWK_KEY_SEARCH_HISTORY")
            searchHistory.clear()
            (rv_history.adapter as ItemAdapter<String>).setItems(searchHistory)
        }

        et_search.addTextChangedListener(this)

        // Only the layout manager is set here. KeyListCallback sets the adapter once suggestions
        // arrive.
        rv_search_key.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    private fun loadHotKeywords() {
        GoodsSearchApi().loadHotKeywords(object : ModelCallback<List<String>> {
            override fun onSuccess(keys: List<String>) {
                // An empty list hides the flow, but the flow still receives an adapter.
                if (keys.isEmpty()) {
                    flow.visibility = View.GONE
                } else {
                    flow.visibility = View.VISIBLE
                }

                val tagAdapter = TagAdapter<String>(this@SearchActivity)
                tagAdapter.listener = object : TagAdapter.OnTagClickListener {
                    override fun onTagClick(data: String) {
                        // Setting the text also fires afterTextChanged, so a suggestion request
                        // goes out too. The cursor is moved to the end of the tag.
                        et_search.setText(data)
                        et_search.setSelection(data.length)
                        openSearchResult(data)
                    }

                }
                flow.adapter = tagAdapter
                tagAdapter.addItems(keys)
            }

            override fun onFailure(message: String) {
            }
        })
    }

    private fun openSearchResult(s: String) {
        saveHistory(s)
        val intent = Intent(this, SearchResultActivity::class.java)
        intent.putExtra("key", s)
        startActivity(intent)
    }

    private fun saveHistory(s: String) {
        var can = true
        // A key already in the list is not added again and keeps its old position.
        for (string in searchHistory) {
            if (string == s) {
                can = false
                break
            }
        }
        if (can) {
            // Oldest entries are trimmed from the front before adding. With 12 entries, indices
            // 0–1 go, leaving 10, and the add makes 11. With exactly 10, nothing is removed, so
            // the list can hold 11.
            if (searchHistory.size > 10) {
                searchHistory.subList(0, searchHistory.size - 10).clear()
            }
            searchHistory.add(s)
            (rv_history.adapter as ItemAdapter<String>).setItems(searchHistory)
            Hawk.put("HAWK_KEY_SEARCH_HISTORY", searchHistory)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun getTitleText(): String {
        return ""
    }


}
