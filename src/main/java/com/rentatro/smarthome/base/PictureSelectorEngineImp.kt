package com.rentatro.smarthome.base

import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.engine.PictureSelectorEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.rentatro.smarthome.util.GlideEngine

/**
 * The picture selector's engine, handed out by MyApplication (its IApp): images load through the
 * Glide engine. Results normally go to each screen's own callback; this listener only receives
 * them when that callback was lost with its screen, and drops them.
 */
class PictureSelectorEngineImp : PictureSelectorEngine {

    override fun createEngine(): ImageEngine {
        return GlideEngine.createGlideEngine()
    }

    override fun getResultCallbackListener(): OnResultCallbackListener<LocalMedia> {
        return object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: MutableList<LocalMedia>?) {}
            override fun onCancel() {}
        }
    }
}
