/*
 * Declares the database entry point, with one query object per table group. The database is itself
 * a Transacter, so calls on several query objects can run inside one transaction. The companion
 * builds instances from a driver plus column adapters, exposes the schema used when the driver is
 * opened, and lists the table names.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.cynoro.client.core.database.database.newInstance
import com.cynoro.client.core.database.database.schema

public interface CynoroDatabase : Transacter {
  public val attachmentsQueries: AttachmentsQueries

  public val avatarsQueries: AvatarsQueries

  public val invitationsQueries: InvitationsQueries

  public val listsQueries: ListsQueries

  public val membershipsQueries: MembershipsQueries

  public val notificationsQueries: NotificationsQueries

  public val pendingChangesQueries: PendingChangesQueries

  public val seriesQueries: SeriesQueries

  public val settingsQueries: SettingsQueries

  public val subitemsQueries: SubitemsQueries

  public val todoItemsQueries: TodoItemsQueries

  public companion object {
    /**
     * Read from the class-level schema extension on every access. The Android driver factory
     * passes it so the driver can create or migrate the tables.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = CynoroDatabase::class.schema

    /**
     * Lets callers write CynoroDatabase(driver, ...) as if it were a constructor. Eight adapters
     * are required; the avatar, notification and setting tables take none here.
     */
    public operator fun invoke(
      driver: SqlDriver,
      AttachmentEntityAdapter: AttachmentEntity.Adapter,
      InvitationEntityAdapter: InvitationEntity.Adapter,
      ListEntityAdapter: ListEntity.Adapter,
      MembershipEntityAdapter: MembershipEntity.Adapter,
      PendingChangeEntityAdapter: PendingChangeEntity.Adapter,
      SeriesEntityAdapter: SeriesEntity.Adapter,
      SubitemEntityAdapter: SubitemEntity.Adapter,
      TodoItemEntityAdapter: TodoItemEntity.Adapter,
    ): CynoroDatabase = CynoroDatabase::class.newInstance(
      driver,
      AttachmentEntityAdapter,
      InvitationEntityAdapter,
      ListEntityAdapter,
      MembershipEntityAdapter,
      PendingChangeEntityAdapter,
      SeriesEntityAdapter,
      SubitemEntityAdapter,
      TodoItemEntityAdapter,
    )

    /**
     * Returns the eleven table names in alphabetical order. They are the same strings that writes
     * emit when notifying listeners, such as "AttachmentEntity".
     */
    public fun allTableNames(): List<String> = listOf(
            "AttachmentEntity",
            "AvatarEntity",
            "InvitationEntity",
            "ListEntity",
            "MembershipEntity",
            "NotifiedEventEntity",
            "PendingChangeEntity",
            "SeriesEntity",
            "SettingEntity",
            "SubitemEntity",
            "TodoItemEntity"
            )
  }
}
