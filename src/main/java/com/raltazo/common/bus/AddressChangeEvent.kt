package com.raltazo.common.bus

import com.raltazo.jewelry.entity.mine.Address

/**
 *  @description :地址发生改变就刷新对应地址
 */
data class AddressChangeEvent(val address: Address)
