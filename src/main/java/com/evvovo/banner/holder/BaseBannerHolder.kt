package com.evvovo.banner.holder

import android.view.View

import androidx.annotation.LayoutRes

/**
 *
 * 创建与填充 BannerView 视图显示的抽象接口
 */
interface BaseBannerHolder<T> {

    /**
     * 回调此方法[返回一个被@LayoutRes注解的Int变量的值],这将由Banner使用标识你的Banner显示的内容
     * @return  @LayoutRes
     */
    @get:LayoutRes
    val holderResId: Int

    /**
     * 请在这里填充你的视图和数据
     * @param itemView  你初始化在onCreateBannerHolder方法中的HolderClass Item View
     * @param data      Banner的对应数据
     */
    fun onBindData(itemView: View, data: T)

    /**
     * 页面点击事件，大部分情况下是为 Banner 每页的数据设置点击事件
     * 为了避免点击范围冲突，这里抽象接口父类并提供了一个默认的实现
     * @param itemView Banner 每页的 Item 视图
     * @param position 点击页面所在位置
     * @param data 页面上绑定的数据
     */
    fun onPageClick(itemView: View, position: Int, data: T) {}
}
