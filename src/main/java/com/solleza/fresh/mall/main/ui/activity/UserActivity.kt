/*
 * Shows the signed-in user's nickname and avatar, and lets the user change either one through
 * ProfilePresenter. An avatar change goes through several steps: chooseAvatar opens a single-image
 * crop picker, compresses the picked file and uploads it. onAvatarUploaded then sends the returned
 * path to updateProfile. A nickname change is made in a DialogPlus dialog, where the OK button
 * sends the typed text to updateProfile. Both routes end in onSuccess, which reloads the screen
 * from SessionManager.
 */
package com.solleza.fresh.mall.main.ui.activity

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.finalteam.galleryfinal.FunctionConfig
import cn.finalteam.galleryfinal.GalleryFinal
import cn.finalteam.galleryfinal.model.PhotoInfo

import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.PhotoCacheUtil as PhotoUtil
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.main.presenter.ProfilePresenter

/**
 * 个人中心
 */
class UserActivity : BaseActivity(), View.OnClickListener, ProfilePresenter.ProfileView {

    // 头像路径
    private var imagePath = ""

    /**
     * Created when the activity is constructed, with this activity as its view, so the presenter's
     * results come back through onSuccess, onResult and onAvatarUploaded.
     */
    private val presenter = ProfilePresenter(this)

    override fun getLayoutId(): Int {
        return R.layout.activity_user
    }

    /**
     * Handles two sources of clicks: the avatar and nickname rows, wired in showUserInfo, and the
     * dialog's OK and cancel buttons, wired in showNicknameDialog.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_avatar -> // 修改头像
                chooseAvatar()
            R.id.layout_nickname -> // 编辑用户昵称
                showNicknameDialog()
            R.id.tv_ok -> {
                // 提交编辑
                submitNickname()
                // The tv_ok and tv_cancel listeners are only attached in showNicknameDialog, which
                // also assigns nicknameDialog, so the !! holds here. The nickname is read from the
                // dialog's view before this call.
                nicknameDialog!!.dismiss()
            }
            R.id.tv_cancel -> nicknameDialog!!.dismiss()
        }
    }

    override fun getTitleText(): String {
        return getResString(R.string.user_center)
    }

    override fun initData() {
        showUserInfo()
    }

    /**
     * Reads the user from SessionManager on each call, so calling it again after an update shows
     * whatever the session holds at that point. It also sets the row click listeners again, which
     * replaces the same listener on the same views.
     */
    private fun showUserInfo() {
        val sessionManager = SessionManager.getInstance()
        val user = sessionManager.user
        val iv = findViewById<View>(R.id.iv_avatar) as ImageView
        (findViewById<View>(R.id.tv_nickname) as TextView).text = user.nickname
        ImageLoadUtils.loadImage(user.avatar, iv, this)
        findViewById<View>(R.id.layout_nickname).setOnClickListener(this)
        findViewById<View>(R.id.layout_avatar).setOnClickListener(this)
    }

    /**
     * 编辑用户昵称DIalog
     */
    private var nicknameHolder: ViewHolder? = null

    /**
     * Dialog
     */
    private var nicknameDialog: DialogPlus? = null

    /**
     * Builds a new holder and a new dialog on every call and overwrites both fields, so
     * submitNickname and the dismiss calls always act on the most recently opened dialog.
     */
    private fun showNicknameDialog() {
        nicknameHolder = ViewHolder(R.layout.dialog_edit_name)

        nicknameDialog = DialogPlus.newDialog(this)
                .setContentHolder(nicknameHolder)
                .setGravity(Gravity.CENTER)
                .setMargin(0, 0, 0, 0)
                .setCancelable(true)
                .setContentBackgroundResource(R.drawable.white_corner_bg)
                .create()

        nicknameHolder!!.inflatedView.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)

        nicknameHolder!!.inflatedView.findViewById<View>(R.id.tv_ok).setOnClickListener(this)
        nicknameDialog!!.show()

    }

    /**
     * 更换头像
     */
    private fun chooseAvatar() {
        // The same code is handed back to the callback, but onHanlderSuccess does not check it.
        val requestCode = 1
        // The picker allows one image, forces a square crop, allows editing and hides the camera.
        GalleryFinal.openGallerySingle(requestCode, FunctionConfig.Builder()
                .setMutiSelectMaxSize(1)
                .setEnableCrop(true)
                .setEnableEdit(true)
                .setEnableCamera(false)
                .setCropSquare(true)
                .build(), object : GalleryFinal.OnHanlderResultCallback {
            override fun onHanlderSuccess(requestCode: Int, resultList: List<PhotoInfo>?) {

                // A null or empty result leaves imagePath as it was and starts no upload.
                resultList?.let { resultList ->

                    if (!resultList.isEmpty()) {

                        val photoInfo = resultList[0]

                        // The compressed file's path is stored and uploaded, not the original
                        // photoPath.
                        imagePath = PhotoUtil.compressImage(photoInfo.photoPath, 3)

                        presenter.uploadAvatar(imagePath)
                    }
                }

            }

            override fun onHanlderFailure(requestCode: Int, errorMsg: String) {
            }
        })

    }

    /**
     * 确认更改
     */
    private fun submitNickname() {
        // Takes the text from et_content in the current holder and passes it on unchanged, with an
        // empty string as the second argument.
        val nickName = (nicknameHolder!!.inflatedView.findViewById<View>(R.id.et_content) as TextView).text.toString()
        presenter.updateProfile(nickName, "")
    }

    /**
     * Called when the presenter reports success. It reloads the nickname and avatar from the
     * session.
     */
    override fun onSuccess() {
        showUserInfo()
    }

    override fun onResult(message : String) {

    }

    /**
     * Second step of an avatar change. The uploaded path goes in the second argument and the first
     * is an empty string, the opposite of submitNickname.
     */
    override fun onAvatarUploaded(path: String) {
        presenter.updateProfile("", path)
    }

    companion object
}
