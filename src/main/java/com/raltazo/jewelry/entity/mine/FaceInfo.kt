/*
 * Holds a single CertifyId, declared var so callers can set it after construction.
 */
package com.raltazo.jewelry.entity.mine

data class FaceInfo(
    var CertifyId: String? = null
)
