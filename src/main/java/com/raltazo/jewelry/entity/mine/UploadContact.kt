/*
 * Pairs a contact name with a mobile number, both required and never null.
 */
package com.raltazo.jewelry.entity.mine

data class UploadContact(val name:String, val mobile:String)
