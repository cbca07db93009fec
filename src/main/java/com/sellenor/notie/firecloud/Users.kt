/*
 * Read-only record of icon, note and timestamp strings, each defaulting to empty.
 */
package com.sellenor.notie.firecloud

class Users(
    val icon: String = "",
    val note: String = "",
    val timestamp: String = ""
)
