/*
 * Holds invite data as plain fields: a picture string, the current invitees and two weekly ranking
 * lists, with each list starting empty rather than null.
 */
package com.solleza.fresh.mall.baen

/**
 * Invite Info
 */
class InviteInfo : BaseBean() {

    /**
     * 佣金规则
     */
    var picture = ""

    /**
     * 当前被邀请人
     */
    var inviteList : ArrayList<Invite> = arrayListOf()

    /**
     * 本周排行
     */
    var thisWeek : ArrayList<InviteRank> = arrayListOf()

    /**
     * 上周排行
     */
    var lastWeek : ArrayList<InviteRank> = arrayListOf()

    class Invite : BaseBean() {
        var invitee = ""
        /**
         * 上次下单时间 时间戳
         */
        var successTime = 0L
    }

    /**
     * Ranking row; its numeric fields start at zero until they are filled in.
     */
    class InviteRank : BaseBean() {
        var avatar = ""
        var nickname = ""
        var rank = 0
        var successCount = 0
        var successTime = 0L
    }
}
