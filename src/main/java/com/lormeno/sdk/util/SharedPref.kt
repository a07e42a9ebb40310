/*
 * Backs a Kotlin property with one key in a private SharedPreferences file: reading the property
 * calls findPreference and assigning it calls putPreference. The runtime type of the value picks
 * the typed getter or putter. Only Long, String, Int, Boolean and Float are handled, and any other
 * type, or null, throws IllegalArgumentException.
 */
package com.lormeno.sdk.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SharedPref<T>(
    val context: Context,
    val name: String,
    val default: T,
    val pref: String = "gameSdk"
) :
    ReadWriteProperty<Any?, T> {

    /**
     * This is opened on first access rather than at construction, so the file named by pref
     * ("gameSdk" unless given) is loaded only when a value is first read or written.
     */
    val prefs: SharedPreferences by lazy { context.getSharedPreferences(pref, Context.MODE_PRIVATE) }

    /**
     * 与拥有属性的类的实例有关的读取值委托函数。
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(name, default)
    }

    /**
     * 与拥有属性的类的实例有关的存储值委托函数。
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name, value)
    }

    /**
     * 在首选项文件中查找该 [key] 对应的值，读取不同类型的值。
     */
    @Suppress("UNCHECKED_CAST")
    private fun findPreference(key: String, defaultValue: T): T = with(prefs) {
        // The type of defaultValue decides the branch, not T. For example, SharedPref(ctx,
        // "coins", 0) reads with getInt, which throws ClassCastException if the key holds a value
        // of another type.
        res@ when (defaultValue) {
            is Long -> getLong(key, defaultValue)
            is String -> getString(key, defaultValue)
            is Int -> getInt(key, defaultValue)
            is Boolean -> getBoolean(key, defaultValue)
            is Float -> getFloat(key, defaultValue)
            else -> throw IllegalArgumentException("This type of data cannot be saved!")
        } as T
    }

    /**
     * 在首选项文件中保存 [value] 值。
     */
    @SuppressLint("CommitPrefEdits")
    private fun putPreference(key: String, value: T) = with(prefs.edit()) {
        // A null or unsupported value throws here, before apply(). apply() updates the in-memory
        // preferences at once and writes to disk asynchronously.
        res@ when (value) {
            is Long -> putLong(key, value)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            else -> throw IllegalArgumentException("This type of data cannot be saved!")
        }
    }.apply()
}
