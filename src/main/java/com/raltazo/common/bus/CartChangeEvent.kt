package com.raltazo.common.bus

/**
 *  @description :推荐或者购物车更新
 */
class CartChangeEvent
