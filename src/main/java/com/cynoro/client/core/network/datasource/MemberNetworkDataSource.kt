/*
 * Declares network calls for a list's members, each addressed by list id and, for role changes and
 * removal, also by the member's user id.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.ChangeMemberRoleRequestBody
import com.cynoro.client.core.network.dto.MemberResponseBody

interface MemberNetworkDataSource {
    suspend fun getMembers(listId: String): List<MemberResponseBody>
    suspend fun changeMemberRole(listId: String, userId: String, body: ChangeMemberRoleRequestBody): MemberResponseBody
    suspend fun removeMember(listId: String, userId: String)
}
