// Stand-in for Matisse's com.zhihu.matisse.internal.entity.CaptureStrategy: the FileProvider authority that shares a
// camera photo's file with the camera (isPublic, Matisse's choice of a public dir, is kept but not used: see
// SelectionCreator.forResult).
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String)
