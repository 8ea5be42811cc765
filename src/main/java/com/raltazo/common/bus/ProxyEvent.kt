package com.raltazo.common.bus

/**
 *  @description :代理需要刷新购物车
 */
class ProxyEvent
