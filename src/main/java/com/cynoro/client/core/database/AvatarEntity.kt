/*
 * Avatar row: owning user id, version number and raw image bytes.
 */
package com.cynoro.client.core.database

public data class AvatarEntity(
  public val userId: String,
  public val version: Long,
  public val image: ByteArray,
)
