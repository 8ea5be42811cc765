// Stand-in for MobTech SecVerify's com.mob.secverify.datatype.UiSettings (style of the carrier's authorization page,
// which the stand-in does not show): only the builder calls the app makes.
package com.mob.secverify.datatype

class UiSettings private constructor() {
    class Builder {
        fun setNumberBold(bold: Boolean) = this
        fun setNumberSizeId(size: Int) = this
        fun setSwitchAccText(textId: Int) = this
        fun setSwitchAccColorId(colorId: Int) = this
        fun setImmersiveTheme(immersive: Boolean) = this
        fun setImmersiveStatusTextColorBlack(black: Boolean) = this
        fun setCheckboxHidden(hidden: Boolean) = this
        fun setAgreementColorId(colorId: Int) = this
        fun setAgreementTextSize(size: Int) = this
        fun setLoginBtnImgId(drawableId: Int) = this
        fun setLoginBtnTextId(textId: Int) = this
        fun setLoginBtnTextColorId(colorId: Int) = this
        fun setLoginBtnTextSize(size: Int) = this
        fun setAgreementBaseTextColorId(colorId: Int) = this
        fun build() = UiSettings()
    }
}
