/*
 * Feeds the youth banner a list of BannerImage items, showing each one's drawable resource in a
 * full-size, center-cropped ImageView built in code.
 */
package com.rentatro.smarthome.ui.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.beans.home.BannerImage
import com.youth.banner.adapter.BannerAdapter

class BannerImageAdapter(images: List<BannerImage>) : BannerAdapter<BannerImage, BannerImageAdapter.ImageHolder>(images) {

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): ImageHolder {
        val imageView = ImageView(parent!!.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return ImageHolder(imageView)
    }

    override fun onBindView(holder: ImageHolder?, data: BannerImage?, position: Int, size: Int) {
        // A null data item throws here, while a null holder is silently skipped.
        holder?.imageView?.setImageResource(data!!.imageRes)
    }

    class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cast holds because onCreateHolder always passes an ImageView as the item view.
         */
        var imageView: ImageView = view as ImageView
    }
}
