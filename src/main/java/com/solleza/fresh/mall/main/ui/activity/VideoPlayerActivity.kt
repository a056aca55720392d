/*
 * Plays the video whose URL arrives in the KEY_VIDEO_URL extra, using a Jzvd player. Jzvd is
 * allowed to handle the back press first, and all videos are released when the activity pauses.
 */
package com.solleza.fresh.mall.main.ui.activity

import cn.jzvd.Jzvd

import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.common.ui.BaseActivity

import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayerActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_video_player
    }

    override fun getTitleText(): String {
        return "宣传视频"
    }

    override fun initData() {
        val videoUrl = intent.getStringExtra("KEY_VIDEO_URL")
        // A missing or empty URL closes the activity without setting up the player.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            videoPlayer.setUp(videoUrl, "示例商城", Jzvd.SCREEN_NORMAL)
            videoPlayer.startVideo()
            iv_back.setOnClickListener { finish() }
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        // When Jzvd.backPress() returns true, the back press is consumed and the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Releasing on pause stops playback whenever the activity leaves the foreground.
        Jzvd.releaseAllVideos()
    }

    companion object
}
