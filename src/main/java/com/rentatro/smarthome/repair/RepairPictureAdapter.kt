/*
 * Adapts a list of picked media to a picture grid that has an extra "add" tile at the end while
 * fewer than selectMax pictures are present. Positions 0 to size-1 show pictures and position size
 * shows the add tile. Each tile's delete button removes its picture from mPictureList in place.
 * Because setData keeps the caller's list by reference, these removals also change that list.
 */
package com.rentatro.smarthome.repair

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.luck.picture.lib.entity.LocalMedia
import com.rentatro.smarthome.R

class RepairPictureAdapter(
    private val context: Context,
    private val selectMax: Int,
    private val mOnAddPicClickListener: OnAddPicClickListener
) : RecyclerView.Adapter<RepairPictureAdapter.ViewHolder>() {

    companion object {
        const val TYPE_CAMERA = 1
        const val TYPE_PICTURE = 2
    }

    /**
     * Assigning this field directly does not call any notify method; setData does.
     */
    var mPictureList: MutableList<LocalMedia> = ArrayList()
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnAddPicClickListener {
        fun onAddPicClick()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_repair_picture, null)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return if (isShowAddItem(position)) TYPE_CAMERA else TYPE_PICTURE
    }

    /**
     * For example, with selectMax 9, three pictures give four items, and nine pictures give nine
     * items with no add tile.
     */
    override fun getItemCount(): Int {
        return if (mPictureList.size < selectMax) {
            mPictureList.size + 1
        } else {
            mPictureList.size
        }
    }

    private fun isShowAddItem(position: Int): Boolean {
        // The add tile is the index one past the last picture, and getItemCount only reaches that
        // index while the list is below selectMax.
        return mPictureList.size == position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == TYPE_CAMERA) {
            holder.ivPicture.setImageResource(R.drawable.repair_add_picture)
            // The add tile has nothing to delete, so its delete button is hidden.
            holder.ibDelete.visibility = View.GONE
        } else {
            holder.ibDelete.visibility = View.VISIBLE
            val media = mPictureList[position]
            val path: String = media.path
            // Glide runs only for a non-empty path, and the placeholder shows while the image
            // loads.
            if (path.isNotEmpty()) {
                Glide.with(context)
                    .load(media.path)
                    .placeholder(R.drawable.bg_image)
                    .into(holder.ivPicture)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var ivPicture: ImageView = itemView.findViewById(R.id.iv_picture)
        var ibDelete: ImageButton = itemView.findViewById(R.id.ib_delete)

        init {
            ivPicture.setOnClickListener {
                // The position is read at click time, not at bind time, so it reflects earlier
                // removals.
                val viewType = getItemViewType(adapterPosition)
                if (viewType == TYPE_CAMERA) {
                    mOnAddPicClickListener.onAddPicClick()
                } else {
                    // Taps on pictures are ignored until setOnItemClickListener is called.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener?.onItemClick(it, adapterPosition)
                    }
                }
            }

            ibDelete.setOnClickListener {
                val position = adapterPosition
                // This skips holders with no position (NO_POSITION) and indexes that are out of
                // range after the list changed.
                if (position != RecyclerView.NO_POSITION && mPictureList.size > position) {
                    mPictureList.removeAt(position)
                    notifyItemRemoved(position)
                    // Later items are rebound so that their positions and the add tile update
                    // after the removal.
                    notifyItemRangeChanged(position, mPictureList.size)
                }
            }
        }
    }

    fun setData(pictureList: MutableList<LocalMedia>?) {
        // A null argument keeps the current list and sends no notification.
        if (pictureList != null) {
            mPictureList = pictureList
            notifyDataSetChanged()
        }
    }
}
