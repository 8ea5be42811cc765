// Stand-in for Matisse's com.zhihu.matisse.engine.impl.GlideEngine (how Matisse's own grid loads thumbnails; the system
// picker that stands in for that grid loads its own).
package com.zhihu.matisse.engine.impl

/**
 * Empty in this stub, unlike Matisse's, which implements ImageEngine.
 */
class GlideEngine
