// Stand-in for MobTech SecVerify's com.mob.secverify.datatype.VerifyResult: the tokens a one-key sign-in yields.
package com.mob.secverify.datatype

class VerifyResult(val opToken: String, val token: String, val operator: String)
