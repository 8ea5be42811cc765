// Stand-in for MobTech SecVerify's com.mob.secverify.exception.VerifyException.
package com.mob.secverify.exception

class VerifyException(message: String) : Exception(message)
