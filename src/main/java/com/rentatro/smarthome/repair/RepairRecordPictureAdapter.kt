/*
 * Fills one record's picture grid by turning each stored id into an image URL and loading it with
 * Glide. The list comes from `setData`, which redraws every cell. Each cell's click handler is
 * attached once, when its view holder is created, and it reports the cell's current adapter
 * position to the one OnItemClickListener, if any is set.
 */
package com.rentatro.smarthome.repair

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rentatro.smarthome.R
import com.rentatro.smarthome.network.RetrofitFactory

class RepairRecordPictureAdapter(private val context: Context):RecyclerView.Adapter<RepairRecordPictureAdapter.ViewHolder>() {

    /**
     * `setData` replaces this reference with the caller's list object itself.
     */
    var mPictureList: MutableList<String> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return  ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_repair_record_picture,null))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For example, the id "a" becomes `baseUrl + "/api/v1/service/service.png?id=a"`.
        val s=RetrofitFactory.baseUrl+"/api/v1/service/service.png?id="+mPictureList[position]
        // The same drawable is shown while the image loads and when loading fails.
        Glide.with(context)
            .load(s)
            .placeholder(R.drawable.bg_image)
            .error(R.drawable.bg_image)
            .into(holder.ivPicture)

    }

    fun setData(pictureList:MutableList<String>){
        mPictureList=pictureList
        // Every cell is rebound, since no finer change notification is sent.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mPictureList.size
    }

    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var ivPicture:ImageView = itemView.findViewById(R.id.iv_picture)
        init {
            ivPicture.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View) {
                    // The position is read at click time rather than captured at bind time, so
                    // recycled holders report the right cell.
                    mOnItemClickListener?.onItemClick(v,adapterPosition)
                }

            })
        }
    }

    /**
     * Holds a single listener, and each call to the setter replaces the previous one; while it is
     * null, taps do nothing.
     */
    private var mOnItemClickListener:OnItemClickListener?=null
    interface OnItemClickListener{
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener){
        this.mOnItemClickListener=onItemClickListener
    }
}
