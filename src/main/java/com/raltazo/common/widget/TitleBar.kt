/*
 * Builds a header bar in code as a FrameLayout with three TextView children: a left view, a
 * centered title and a right view. The init block reads the TitleBar styled attributes into the
 * private fields and recycles the array. It then configures and adds the left, right and title
 * views in that order, each placed by its own FrameLayout gravity. The public setters change a
 * child view directly and keep the matching field in step, and most return this so calls can be
 * chained. When fragmentCompat is on, which is the attribute's default, the whole bar gets a top
 * padding.
 */
package com.raltazo.common.widget

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.InputFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.raltazo.common.extension.dp
import com.raltazo.common.extension.sp
import com.raltazo.jewelry.R

/**
 * 组合用的标题栏
 */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * The title's fixed height. The left view matches the parent's height and the right view wraps
     * its content, so the title is the only child with a set height.
     */
    private val defaultHeight = 48.dp

    /**
     * Serves as the gap between the left icon and its text, and as the right view's horizontal
     * padding when that view has an icon.
     */
    private val defaultPadding = 10.dp

    /**
     * The left view's start margin. The right view gets half of it, so 20dp at the start and 10dp
     * at the end.
     */
    private val defaultMargin = 20.dp


    /**
     * By default a tap goes back only when the context is an Activity. setLeftClickListener
     * replaces this listener entirely.
     */
    private val leftTextView = TextView(context).apply {
        setOnClickListener {
            if (context is Activity) {
                context.onBackPressed()
            }
        }
    }

    private val titleTextView = TextView(context)

    private val rightTextView = TextView(context)

    //是否显示左侧文字
    private var showLeft = false

    //左侧文字颜色
    private var leftTextColor: ColorStateList? = null

    //左侧文字大小
    private var leftTextSize: Float = 12f.sp

    //左侧文字
    private var leftTextContent: String? = null

    //左侧icon
    private var leftDrawableResId: Int = 0

    //中间文字
    private var titleTextContent: String? = null

    //中间文字大小
    private var titleTextSize: Float = 18f.sp

    //中间文字颜色
    private var titleTextColor: ColorStateList? = null

    //是否显示右侧文字
    private var showRight = false

    //右侧文字颜色
    private var rightTextColor: ColorStateList? = null

    //右侧文字大小
    private var rightTextSize: Float = 12f.sp

    //右侧文字
    private var rightTextContent: String? = null

    //右侧icon
    private var rightDrawableResId: Int = 0

    //右侧背景
    private var rightBackgroundResId: Int = 0

    //是否是用于Fragment中的titleBar，为true会在titleBar上有部分padding
    private var fragmentCompat = true

    init {
        // Every read has a fallback, so a missing XML attribute keeps the hardcoded default: 12sp
        // for the side text, 18sp for the title, hidden side views and fragmentCompat on.
        val array = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        showLeft = array.getBoolean(R.styleable.TitleBar_showLeft, false)
        leftTextColor = array.getColorStateList(R.styleable.TitleBar_leftTextColor)
        // getDimension returns pixels, which is why each size is applied later with
        // COMPLEX_UNIT_PX.
        leftTextSize =
            array.getDimension(R.styleable.TitleBar_leftTextSize, 12f.sp)
        leftTextContent =
            array.getString(R.styleable.TitleBar_leftTextContent)
        leftDrawableResId = array.getResourceId(R.styleable.TitleBar_leftDrawable, 0)

        titleTextContent =
            array.getString(R.styleable.TitleBar_titleTextContent)
        titleTextSize =
            array.getDimension(R.styleable.TitleBar_titleTextSize, 18f.sp)
        titleTextColor = array.getColorStateList(R.styleable.TitleBar_titleTextColor)

        showRight = array.getBoolean(R.styleable.TitleBar_showRight, false)
        rightTextColor = array.getColorStateList(R.styleable.TitleBar_rightTextColor)
        rightTextSize =
            array.getDimension(R.styleable.TitleBar_rightTextSize, 12f.sp)
        rightTextContent =
            array.getString(R.styleable.TitleBar_rightTextContent)
        rightDrawableResId = array.getResourceId(R.styleable.TitleBar_rightDrawable, 0)
        rightBackgroundResId = array.getResourceId(R.styleable.TitleBar_rightBackground, 0)

        fragmentCompat = array.getBoolean(R.styleable.TitleBar_fragmentCompat, true)

        // The array is recycled after the last read, and no attribute read may follow this call.
        array.recycle()

        //初始化左侧选项
        leftTextView.apply {
            gravity = Gravity.CENTER
            // The size is already in pixels, from getDimension or the sp extension, so the PX unit
            // keeps it from being scaled a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize)
            compoundDrawablePadding = defaultPadding
            if (leftTextColor == null) {
                setTextColor(ContextCompat.getColor(context, R.color.B70))
            } else {
                setTextColor(leftTextColor)
            }
            // A resource id of 0 means no icon. Setting an icon also adds 4dp of padding on every
            // side.
            if (leftDrawableResId > 0) {
                setComponentDrawable(leftDrawableResId, this)
                4.dp.let {
                    setPadding(it, it, it, it)
                }
            }
            text = leftTextContent
            // Hiding uses INVISIBLE, not GONE, which is the same state that showLeft sets.
            visibility = if (showLeft) View.VISIBLE else View.INVISIBLE
        }.let {
            // The left view spans the bar's full height and sits at the vertical center of the
            // start edge.
            addView(
                it,
                LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_VERTICAL or Gravity.START
                ).apply {
                    leftMargin = defaultMargin
                }
            )
        }

        //初始化右侧选项
        rightTextView.apply {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize)
            if (rightTextColor == null) {
                setTextColor(ContextCompat.getColor(context, R.color.B70))
            } else {
                setTextColor(rightTextColor)
            }
            if (rightDrawableResId > 0) {
                setComponentDrawable(rightDrawableResId, this)
                // The horizontal padding is in dp, but the vertical padding here is 8 raw pixels.
                setPadding(defaultPadding, 8, defaultPadding, 8)
                compoundDrawablePadding = 4.dp
            }
            text = rightTextContent
            // This block runs after the icon block, so a background overrides the icon padding
            // with 10dp horizontal and 3dp vertical padding.
            if (rightBackgroundResId > 0) {

                setBackgroundResource(rightBackgroundResId)
                setPadding(10.dp, 3.dp, 10.dp, 3.dp)
            }
            visibility = if (showRight) View.VISIBLE else View.INVISIBLE
        }.let {
            addView(
                it,
                LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or Gravity.END
                ).apply {
                    // Half of the left margin, which is 10dp with the 20dp default.
                    rightMargin = defaultMargin / 2
                }
            )
        }

        //中间文字
        titleTextView.apply {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
            // With no color attribute the title is black and fake-bold. An XML color skips the
            // bold flag, and setTitleTextColor never changes that flag later.
            if (titleTextColor == null) {
                setTextColor(Color.BLACK)
                paint.run {
                    isFakeBoldText = true
                }
            } else {
                setTextColor(titleTextColor)

            }
            // Caps the title at 20 characters; longer text passed in XML or through
            // setTitleTextContent is cut, as the filter is in place before any text is set.
            filters = arrayOf(InputFilter.LengthFilter(20))
            text = titleTextContent
        }.let {
            // The title is centered and has the fixed height. It is added last, so it draws above
            // the side views wherever they overlap.
            addView(
                it,
                LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    defaultHeight,
                    Gravity.CENTER
                )
            )
        }
        // The padding is applied after the children are added. Padding on this FrameLayout shifts
        // all three children down.
        if (fragmentCompat) {
            setFragmentStatusBar()
        }
    }

    /**
     * A null id or a drawable that cannot be resolved does nothing. Otherwise the icon is bounded
     * to its intrinsic size and placed at the start, which replaces every compound drawable on the
     * target.
     */
    private fun setComponentDrawable(drawableResId: Int?, target: TextView) {
        drawableResId?.let {
            ContextCompat.getDrawable(context, it)?.let { iconDrawable ->
                iconDrawable.setBounds(
                    0, 0, iconDrawable.intrinsicWidth, iconDrawable.intrinsicHeight
                )
                target.apply {
                    setCompoundDrawables(iconDrawable, null, null, null)
                }
            }
        }
    }

    /**
     * Switches between VISIBLE and INVISIBLE. The field only mirrors the state that was last set
     * here or in init.
     */
    fun showLeft(showLeft: Boolean): TitleBar {
        this.showLeft = showLeft
        leftTextView.visibility = if (showLeft) View.VISIBLE else View.INVISIBLE
        return this
    }

    fun setLeftTextSize(px: Float): TitleBar {
        leftTextSize = px
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
        return this
    }

    /**
     * Passing null restores the B70 default used in init.
     */
    fun setLeftTextColor(color: ColorStateList?): TitleBar {
        leftTextColor = color
        leftTextView.setTextColor(color ?: ColorStateList.valueOf(ContextCompat.getColor(context, R.color.B70)))
        return this
    }

    fun setLeftTextContent(content: String?): TitleBar {
        leftTextContent = content
        leftTextView.text = content
        return this
    }

    /**
     * A null id keeps the current icon. Unlike init, this call does not change the padding.
     */
    fun setLeftIcon(resId: Int?): TitleBar {
        resId?.let {
            leftDrawableResId = it
            setComponentDrawable(it, leftTextView)
        }
        return this
    }

    /**
     * Passing null restores black, but it leaves the fake-bold flag as it was.
     */
    fun setTitleTextColor(color: ColorStateList?): TitleBar {
        titleTextColor = color
        titleTextView.setTextColor(color ?: ColorStateList.valueOf(Color.BLACK))
        return this
    }

    fun setTitleTextSize(px: Float): TitleBar {
        titleTextSize = px
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
        return this
    }

    /**
     * The length filter set in init still applies, so the title is cut to 20 characters.
     */
    fun setTitleTextContent(content: String?): TitleBar {
        titleTextContent = content
        titleTextView.text = content
        return this
    }

    fun showRight(showRight: Boolean): TitleBar {
        this.showRight = showRight
        rightTextView.visibility = if (showRight) View.VISIBLE else View.INVISIBLE
        return this
    }


    fun setRightTextSize(px: Float): TitleBar {
        rightTextSize = px
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
        return this
    }

    fun setRightTextColor(color: ColorStateList?): TitleBar {
        rightTextColor = color
        rightTextView.setTextColor(color ?: ColorStateList.valueOf(ContextCompat.getColor(context, R.color.B70)))
        return this
    }

    fun setRightTextContent(content: String?): TitleBar {
        rightTextContent = content
        rightTextView.text = content
        return this
    }

    /**
     * Unlike init, this call does not change the padding or the drawable padding.
     */
    fun setRightIcon(resId: Int): TitleBar {
        rightDrawableResId = resId
        setComponentDrawable(resId, rightTextView)
        return this
    }

    /**
     * Only changes the view. rightBackgroundResId and the padding stay as they were.
     */
    fun setRightButtonBackground(resId: Int) {
        rightTextView.setBackgroundResource(resId)
    }

    /**
     * Hides the view with GONE, whereas showRight uses INVISIBLE. The showRight field is not
     * updated.
     */
    fun setRightButtonShow(show: Boolean) {
        if (show) {
            rightTextView.visibility = View.VISIBLE
        } else {
            rightTextView.visibility = View.GONE
        }
    }

    /**
     * Replaces the default back navigation that was set when the left view was created.
     */
    fun setLeftClickListener(onClickListener: OnClickListener): TitleBar {
        leftTextView.setOnClickListener(onClickListener)
        return this
    }

    /**
     * Runs whichever listener is currently set, which is the default back action unless it was
     * replaced.
     */
    fun performLeftClick() {
        leftTextView.performClick()
    }

    fun setRightClickListener(onClickListener: OnClickListener): TitleBar {
        rightTextView.setOnClickListener(onClickListener)
        return this
    }

    /**
     * 在Fragment中使用TitleBar要设置Fragment内的StatusBar
     */
    fun setFragmentStatusBar() {
        // Replaces any existing padding with a fixed 25dp top inset, so repeated calls do not add
        // up.
        setPadding(0, 25.dp, 0, 0)
    }

    /**
     * The enabled and selected states change the right view's look only through a state-based text
     * color or a selector background, if one is set.
     */
    fun setRightButtonEnable(enable: Boolean) {
        rightTextView.isEnabled = enable
    }

    fun setRightButtonSelected(selected: Boolean) {
        rightTextView.isSelected = selected
    }

}
