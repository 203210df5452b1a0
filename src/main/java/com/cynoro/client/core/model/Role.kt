/*
 * Two roles, EDITOR and ADMIN; their declaration order sets their ordinal values.
 */
package com.cynoro.client.core.model

enum class Role {
    EDITOR,
    ADMIN,
}
