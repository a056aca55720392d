/*
 * Lists the user's successful invites, read as a serialized list from the KEY_MY_INVITE_DATA
 * argument. Each row shows the invitee and the success time, bound through an ItemAdapter.
 */
package com.solleza.fresh.mall.main.ui.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.InviteInfo
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.ui.BaseFragment

import kotlinx.android.synthetic.main.item_invite.view.*

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 我的邀请
 */
class MyInviteFragment : BaseFragment() {

    override fun getTitle(): String {
        return ""
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_invite
    }

    override fun initData() {

        val argument = arguments

        if (argument == null) {
            return
        }

        // If the arguments or the list are missing, the method returns and leaves the RecyclerView
        // without an adapter.
        val serializable = argument.getSerializable("KEY_MY_INVITE_DATA") ?: return

        val data = serializable as ArrayList<InviteInfo.Invite>

        val recyclerView: RecyclerView = rootView?.findViewById<View>(R.id.rv_invite) as RecyclerView

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        recyclerView.isNestedScrollingEnabled = false

        // Inside the lambda, data means the single row item and hides the outer list of the same
        // name.
        val adapter = ItemAdapter<InviteInfo.Invite>(R.layout.item_invite, data,
                { view, data -> bindInviteItem(view, data) }, null)

        recyclerView.adapter = adapter

    }


    private fun bindInviteItem(view: View, invite: InviteInfo.Invite) {

        view.tv_invitee.text = invite.invitee

        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // Formats successTime with the device's default locale.
        view.tv_time.text = format.format(invite.successTime)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
