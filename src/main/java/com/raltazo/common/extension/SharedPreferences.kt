/*
 * Reads and writes login state and local flags in private SharedPreferences, storing objects as
 * JSON through Gson.
 */
package com.raltazo.common.extension

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.raltazo.jewelry.entity.login.UserInfo

/**
 * The "user" file holds the user info, token and record, so clearUserInfo removes all three.
 * firstLoad is in its own file and survives logout.
 */
private const val USER = "user"
private const val USER_INFO = "userInfo"
private const val TOKEN = "token"
private const val FIRST_LOAD = "first_load"
private const val RECORD = "record"

/*
* sharePredefrence存取数据
* */
var Context.userInfo: UserInfo?
    get() = getSharedPreferences(USER, Context.MODE_PRIVATE).getString(USER_INFO, null)
        ?.let {
            // Getting this value parses the stored JSON each time, so changes to the returned
            // object are not saved unless it is assigned back.
            Gson().fromJson(it, UserInfo::class.java)
        }
    set(value) {
        getSharedPreferences(USER, Context.MODE_PRIVATE).edit {
            // Assigning null stores the JSON text "null", which the getter then parses back to
            // null.
            putString(USER_INFO, Gson().toJson(value))
        }
    }

var Context.token: String?
    get() = getSharedPreferences(USER, Context.MODE_PRIVATE)
        .getString(TOKEN, null)
    set(value) {
        getSharedPreferences(USER, Context.MODE_PRIVATE).edit {
            // In SharedPreferences, putString with null removes the key, so the getter then
            // returns null.
            putString(TOKEN, value)
        }
    }

fun Context.clearUserInfo() {
    getSharedPreferences(USER, Context.MODE_PRIVATE).edit {
        clear()
    }
}

/**
 * This is true until something stores false. Assigning null leaves the stored value unchanged.
 */
var Context.firstLoad: Boolean?
    get() = getSharedPreferences(FIRST_LOAD, Context.MODE_PRIVATE).getBoolean(FIRST_LOAD, true)
    set(value) {
        getSharedPreferences(FIRST_LOAD, Context.MODE_PRIVATE).edit {
            value?.let { putBoolean(FIRST_LOAD, it) }
        }
    }

@Suppress("UNCHECKED_CAST")
var Context.record: List<String>?
    get() = getSharedPreferences(USER, Context.MODE_PRIVATE).getString(RECORD, null)
        ?.let {
            // Gson reads the JSON array into a generic List. JSON strings stay Strings, but the
            // cast is not checked per element.
            Gson().fromJson(it, List::class.java) as MutableList<String>
        }
    set(value) {
        getSharedPreferences(USER, Context.MODE_PRIVATE).edit {
            putString(RECORD, Gson().toJson(value))
        }
    }
