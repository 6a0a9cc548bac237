/*
 * Gives each member role a fixed integer code, exposed as value.
 */
package com.drareza.model.entity

enum class MemberRole(val value: Int) {
    MEMBER(0),
    ADMINISTRATOR(1)
}
