/*
 * Holds shared, changeable defaults for image loading: placeholder and error images, and the
 * null-url behaviour.
 */
package com.raltazo.common.widget.image

import com.raltazo.jewelry.R

object ImageLoaderConfig {
  /**
   * 加载占位符图片的资源ID
   */
  var placeholder: Int = R.mipmap.ic_launcher
  /**
   * 加载失败图片的资源ID
   */
  var error: Int = R.mipmap.ic_launcher
  /**
   * url 为null时显示图片
   */
  var showDefault: Boolean = false

}
