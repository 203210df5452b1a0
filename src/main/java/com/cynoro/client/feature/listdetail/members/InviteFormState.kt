/*
 * Holds an invite form's email, role, in-progress flag and optional error as one immutable value.
 */
package com.cynoro.client.feature.listdetail.members

import com.cynoro.client.core.model.Role

data class InviteFormState(
    val email: String = "",
    val role: Role = Role.EDITOR,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * False while a submit is running, or when the email is empty or only whitespace.
     */
    val canSubmit: Boolean get() = !isSubmitting && email.isNotBlank()
}
