package com.ralrodex.dakaapp

/** 本地密码条目，以 site + username 区分。 */
data class PasswordEntry(
    val site: String,
    val username: String,
    val password: String,
    val updatedAt: Long
)
