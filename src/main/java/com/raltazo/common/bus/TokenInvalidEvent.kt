package com.raltazo.common.bus

/**
 *  @description :处理token失效
 */
class TokenInvalidEvent
