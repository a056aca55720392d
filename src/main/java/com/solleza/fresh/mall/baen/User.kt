/*
 * Holds a user's profile, ids, access token and latest access time.
 */
package com.solleza.fresh.mall.baen

class User : BaseBean() {

    var latestAccessTime = 0L
    var newUser = false
    var sex = 0
    var id = 0
    var userId = ""
    var accessToken = ""
    var nickname = ""
    var phone = ""
    var avatar = ""
    var openId = ""
    var secret = ""

}
