// Stand-in for Matisse's com.zhihu.matisse.internal.entity.Item: one media item of Matisse's grid.
package com.zhihu.matisse.internal.entity

import android.net.Uri

/**
 * Only the uri here; Matisse's Item also carries id, mime type, size and duration.
 */
class Item(val contentUri: Uri)
