/*
 * Gives each notification type an integer code, apart from its JSON string.
 */
package com.drareza.model.entity

enum class NotificationType(val value: Int) {
    GROUP_MESSAGE(0),
    GLOBAL(1)
}
