/*
 * Shows two invite rankings, this week and last week, in one RecyclerView. Both lists are read
 * from the fragment arguments and numbered by their order. Two buttons swap which list the shared
 * ItemAdapter shows. bindRankItem fills each row and picks a badge background from the rank.
 */
package com.solleza.fresh.mall.main.ui.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.InviteInfo
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.ui.BaseFragment

import kotlinx.android.synthetic.main.item_rank.view.*

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 邀请排行
 */
class InviteRankFragment : BaseFragment() {

    /**
     * Starts empty and is replaced by the list from the arguments. The same instance is handed to
     * the adapter and to the button handlers.
     */
    private var rankThisWeek = ArrayList<InviteInfo.InviteRank>()

    private var rankLastWeek = ArrayList<InviteInfo.InviteRank>()

    override fun getTitle(): String {
        return ""
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_invite_ranking
    }

    override fun initData() {

        val args = arguments

        val dataThis = args?.getSerializable("KEY_RANK_DATA_THIS_WEEK")
        val dataLast = args?.getSerializable("KEY_RANK_DATA_LAST_WEEK")

        // Both lists are required. If either one is missing, the method returns before the
        // RecyclerView is set up.
        if (dataThis == null || dataLast == null) {
            return
        }

        rankThisWeek = dataThis as ArrayList<InviteInfo.InviteRank>
        rankLastWeek = dataLast as ArrayList<InviteInfo.InviteRank>

        // Numbers the entries by list position, writing into the objects themselves. For example,
        // three entries get ranks 1, 2 and 3. bindRankItem reads these values.
        run {
            var i = 0
            for (rank in rankThisWeek) {
                rank.rank = ++i
            }
        }

        run {
            var i = 0
            for (rank in rankLastWeek) {
                rank.rank = ++i
            }
        }

        val recyclerView: RecyclerView = rootView?.findViewById<View>(R.id.rv_rank) as RecyclerView

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        recyclerView.isNestedScrollingEnabled = false

        // Opens on this week's list.
        val adapter = ItemAdapter<InviteInfo.InviteRank>(R.layout.item_rank, rankThisWeek,
                { view, data -> bindRankItem(view, data) }, null)

        recyclerView.adapter = adapter

        rootView?.let {
            // button1 shows this week again and button2 shows last week, through setItems on the
            // same adapter.
            val button1 = it.findViewById<View>(R.id.button1)
            button1?.setOnClickListener {
                val adapter = recyclerView.adapter as ItemAdapter<InviteInfo.InviteRank>
                adapter.setItems(rankThisWeek)
            }
        }

        rootView?.let {
            val button2 = it.findViewById<View>(R.id.button2)
            button2?.setOnClickListener {
                val adapter = recyclerView.adapter as ItemAdapter<InviteInfo.InviteRank>
                adapter.setItems(rankLastWeek)
            }
        }

    }

    private fun bindRankItem(view: View, rank: InviteInfo.InviteRank) {

        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())

        ImageLoadUtils.loadImageOrPlaceholder(rank.avatar,
                view.iv_avatar,
                activity)

        // The image loader is called first. An empty avatar then gets the placeholder set
        // explicitly.
        if (rank.avatar.isEmpty()) {
            view.iv_avatar
                    .setImageResource(R.mipmap.place_holder)
        }

        view.tv_nickname.text = rank.nickname
        view.tv_success_count.text = rank.successCount.toString()
        // successTime is passed straight to SimpleDateFormat.format and shown in the pattern built
        // above.
        view.tv_time.text = format.format(rank.successTime)
        view.tv_rank.text = rank.rank.toString()

        // Ranks 1 to 3 each get their own background and every other rank shares one. Every branch
        // sets a background, so a recycled row never keeps a top-three style.
        when (rank.rank) {
            1 -> {
                view.tv_rank.
                    setBackgroundResource(R.drawable.round_rank_1_bg)
            }
            2 -> {
                view.tv_rank.
                    setBackgroundResource(R.drawable.round_rank_2_bg)
            }
            3 -> {
                view.tv_rank.
                    setBackgroundResource(R.drawable.round_rank_3_bg)
            }
            else -> {
                view.tv_rank.
                    setBackgroundResource(R.drawable.round_rank_other_bg)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
