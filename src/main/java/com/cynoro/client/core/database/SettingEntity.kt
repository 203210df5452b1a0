/*
 * Holds one stored setting as a string key and string value.
 */
package com.cynoro.client.core.database

data class SettingEntity(
  val key: String,
  val settingValue: String,
)
