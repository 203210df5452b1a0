package com.cynoro.client.core.database.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.AttachmentEntity
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.database.ListEntity
import com.cynoro.client.core.database.MembershipEntity
import com.cynoro.client.core.database.PendingChangeEntity
import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.database.SubitemEntity
import com.cynoro.client.core.database.TodoItemEntity
import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Exposes the generated schema on the CynoroDatabase class, so callers can create or migrate tables
 * through the interface type without naming CynoroDatabaseImpl.
 */
internal val KClass<CynoroDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = CynoroDatabaseImpl.Schema

/**
 * Builds the database from a driver plus one column adapter per entity table. Every adapter is
 * required, and each is passed positionally to CynoroDatabaseImpl, so the order here must match its
 * constructor.
 */
internal fun KClass<CynoroDatabase>.newInstance(
  driver: SqlDriver,
  AttachmentEntityAdapter: AttachmentEntity.Adapter,
  InvitationEntityAdapter: InvitationEntity.Adapter,
  ListEntityAdapter: ListEntity.Adapter,
  MembershipEntityAdapter: MembershipEntity.Adapter,
  PendingChangeEntityAdapter: PendingChangeEntity.Adapter,
  SeriesEntityAdapter: SeriesEntity.Adapter,
  SubitemEntityAdapter: SubitemEntity.Adapter,
  TodoItemEntityAdapter: TodoItemEntity.Adapter,
): CynoroDatabase = CynoroDatabaseImpl(driver, AttachmentEntityAdapter, InvitationEntityAdapter, ListEntityAdapter,
    MembershipEntityAdapter, PendingChangeEntityAdapter, SeriesEntityAdapter, SubitemEntityAdapter,
    TodoItemEntityAdapter)
