/*
 * Shows a bottom sheet holding a non-cyclic wheel of three relationship labels that slides up on
 * show and down on dismiss. Cancel only dismisses. Confirm passes the slot number stored by
 * setContactNo and the label under the wheel to onConfirm, then dismisses. Call setContactNo
 * before the user confirms, or the callback gets slot 0.
 */
package com.raltazo.jewelry.popup

import android.content.Context
import android.view.View
import android.view.animation.Animation
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.view.WheelView
import com.raltazo.jewelry.R
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * 亲戚关系选择
 */
class RelationShipPopupWindow(context: Context, private val onConfirm: (no: Int, String) -> Unit) : BasePopupWindow(context) {

    /**
     * This is the caller's contact slot, not the wheel position, and it stays 0 unless
     * setContactNo changes it.
     */
    private var index = 0

    init {
        setContentView(R.layout.popup_relationship)
    }

    override fun onCreateShowAnimation(): Animation =
        AnimationHelper.asAnimation().withTranslation(TranslationConfig().fromY(1.0F).toY(0F)).toShow()

    override fun onCreateDismissAnimation(): Animation =
        AnimationHelper.asAnimation().withTranslation(TranslationConfig().fromY(0F).toY(1.0F)).toShow()

    override fun onViewCreated(contentView: View) {

        val items = intArrayOf(R.string.father, R.string.mother, R.string.relative)
        val wheelView = findViewById<WheelView>(R.id.wheelRelationShip)
        wheelView.isCyclic = false
        wheelView.textSize = 16F
        wheelView.adapter = object :WheelAdapter<String>{
            override fun getItemsCount(): Int =items.size

            // Each label is resolved from its string resource when the wheel asks for it.
            override fun getItem(index: Int): String = wheelView.context.getString(items[index])

            // Looking an item up by value never finds a position.
            override fun indexOf(o: String?): Int = -1
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.tvConfirm).setOnClickListener {
            // For example, after setContactNo(2) with the wheel on the second row, this calls
            // onConfirm(2, the mother label).
            onConfirm(index,context.getString(items[wheelView.currentItem]))
            dismiss()
        }
    }


    /**
     * 当前联系人索引
     */
    fun setContactNo(index:Int):RelationShipPopupWindow{
        this.index = index
        return this
    }
}
