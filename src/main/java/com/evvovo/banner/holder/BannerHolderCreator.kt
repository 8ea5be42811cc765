package com.evvovo.banner.holder

/**
 * The creator is called to build a new holder; BH may accept a supertype of T, so one holder type
 * can serve several data types.
 */
fun interface BannerHolderCreator<T, BH: BaseBannerHolder<in T>> {

    /**
     * 实现此方法[返回一个继承自BaseBannerHolder的子类]并在这里创建实例
     * @return  BannerHolder
     */
    fun onCreateBannerHolder(): BH

}
