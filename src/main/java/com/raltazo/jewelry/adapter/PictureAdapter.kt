/*
 * Keeps a picture grid capped at maxCount. realItem holds only the picked paths, while the shown
 * data adds one trailing blank upload slot whenever there is room. setNewInstance, addData and
 * removeAt each rebuild the shown data from realItem. Tapping ivDelete removes that picture.
 */
package com.raltazo.jewelry.adapter

import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.jewelry.R

class PictureAdapter(private val maxCount: Int, @LayoutRes layoutResId: Int) :
    BaseQuickAdapter<String, BaseViewHolder>(layoutResId) {
    // Picked pictures only; the shown data gets an extra "" slot while below maxCount
    private val realItem = mutableListOf<String>()

    /**
     * Seeds the grid with just the blank slot, so an empty picker still shows one upload cell.
     */
    init {
        setNewInstance(null)
        addChildClickViewIds(R.id.ivDelete)
        setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.ivDelete -> removeAt(position)
            }
        }
    }

    fun getRealItem(): List<String> = realItem

    override fun convert(holder: BaseViewHolder, item: String) {
        with(holder) {
            // Paths starting with "http" are loaded as they are; any other path gets
            // Constant.baseUrl in front.
            if (item.isNotBlank()) {
                setGone(R.id.ivDelete, false)
                getView<ImageView>(R.id.ivUpload)
                    .loadRoundImage(
                        if (item.startsWith("http")) item else Constant.baseUrl + item,
                        radius = 5
                    )
            } else {
                setGone(R.id.ivDelete, true)
                getView<ImageView>(R.id.ivUpload).setImageDrawable(null)
            }
        }
    }

    override fun setNewInstance(list: MutableList<String>?) {
        realItem.clear()
        if (list == null) {
            super.setNewInstance(mutableListOf(""))
        } else if (list.size < maxCount) {
            realItem.addAll(list)
            list.add("")
            super.setNewInstance(list)
        } else {
            val keptPictures = list.subList(0, maxCount)
            realItem.addAll(keptPictures)
            super.setNewInstance(keptPictures)
        }
    }

    override fun addData(newData: Collection<String>) {
        // Does nothing once realItem holds maxCount pictures. Otherwise the shown data is rebuilt
        // from realItem, with a blank slot added while it is still below maxCount.
        if (realItem.size < maxCount) {
            realItem.addAll(newData)
            data.run {
                clear()
                addAll(realItem)
                if (realItem.size < maxCount) {
                    add("")
                    setList(this)
                } else {
                    setList(this)
                }
            }
        }
    }

    override fun removeAt(position: Int) {
        // Positions at or past realItem.size, such as the blank slot, are ignored.
        if (position < realItem.size) {
            data.run {
                clear()
                realItem.removeAt(position)
                addAll(realItem)
                if (realItem.size < maxCount) {
                    add("")
                }
                notifyDataSetChanged()
            }
        }
    }
}
