// Stand-in for Matisse's com.zhihu.matisse.internal.entity.CaptureStrategy: where a camera photo goes and the
// FileProvider authority that shares it with the camera.
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String)
