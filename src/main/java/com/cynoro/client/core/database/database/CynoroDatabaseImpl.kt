/*
 * Wires up a SQLDelight SQLite database. Two extension members on `KClass<CynoroDatabase>` hand
 * out the schema and construct the implementation. The implementation gives every query group the
 * same driver and inherits transaction handling from `TransacterImpl`, so work through any group
 * can share one transaction. The nested `Schema` either builds the version-14 tables on a fresh
 * database or walks an older one forward one version step at a time. During that walk,
 * caller-supplied `AfterVersion` callbacks run between steps.
 */
package com.cynoro.client.core.database.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.AttachmentEntity
import com.cynoro.client.core.database.AttachmentsQueries
import com.cynoro.client.core.database.AvatarsQueries
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.database.InvitationsQueries
import com.cynoro.client.core.database.ListEntity
import com.cynoro.client.core.database.ListsQueries
import com.cynoro.client.core.database.MembershipEntity
import com.cynoro.client.core.database.MembershipsQueries
import com.cynoro.client.core.database.NotificationsQueries
import com.cynoro.client.core.database.PendingChangeEntity
import com.cynoro.client.core.database.PendingChangesQueries
import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.database.SeriesQueries
import com.cynoro.client.core.database.SettingsQueries
import com.cynoro.client.core.database.SubitemEntity
import com.cynoro.client.core.database.SubitemsQueries
import com.cynoro.client.core.database.TodoItemEntity
import com.cynoro.client.core.database.TodoItemsQueries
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

/**
 * The driver reaches both `TransacterImpl` and every query object below, so a transaction opened
 * on this object covers statements issued through any of those query groups. Each adapter is
 * handed to the one query group for its entity table and is not shared.
 */
internal class CynoroDatabaseImpl(
  driver: SqlDriver,
  attachmentEntityAdapter: AttachmentEntity.Adapter,
  invitationEntityAdapter: InvitationEntity.Adapter,
  listEntityAdapter: ListEntity.Adapter,
  membershipEntityAdapter: MembershipEntity.Adapter,
  pendingChangeEntityAdapter: PendingChangeEntity.Adapter,
  seriesEntityAdapter: SeriesEntity.Adapter,
  subitemEntityAdapter: SubitemEntity.Adapter,
  todoItemEntityAdapter: TodoItemEntity.Adapter,
) : TransacterImpl(driver), CynoroDatabase {
  override val attachmentsQueries: AttachmentsQueries = AttachmentsQueries(driver,
      attachmentEntityAdapter)

  // Avatars, notifications and settings queries are built from the driver alone; this constructor
  // takes no adapter for them.
  override val avatarsQueries: AvatarsQueries = AvatarsQueries(driver)

  override val invitationsQueries: InvitationsQueries = InvitationsQueries(driver,
      invitationEntityAdapter)

  override val listsQueries: ListsQueries = ListsQueries(driver, listEntityAdapter)

  override val membershipsQueries: MembershipsQueries = MembershipsQueries(driver,
      membershipEntityAdapter)

  override val notificationsQueries: NotificationsQueries = NotificationsQueries(driver)

  override val pendingChangesQueries: PendingChangesQueries = PendingChangesQueries(driver,
      pendingChangeEntityAdapter)

  override val seriesQueries: SeriesQueries = SeriesQueries(driver, seriesEntityAdapter)

  override val settingsQueries: SettingsQueries = SettingsQueries(driver)

  override val subitemsQueries: SubitemsQueries = SubitemsQueries(driver, subitemEntityAdapter)

  override val todoItemsQueries: TodoItemsQueries = TodoItemsQueries(driver,
      todoItemEntityAdapter)

  // Holds two paths to the same final table shapes. `create` builds them directly on an empty
  // database, and `migrate` reaches them from an older version. Any change to a table must be made
  // in both paths, or fresh and upgraded installs will disagree.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must stay one above the highest step number in `migrateInternal`, whose last block handles
    // 13 to 14. Raising this to 15 needs a matching `oldVersion <= 14` block, or upgraded
    // databases will lack the new shape.
    public override val version: Long
      get() = 14

    // Runs only on a database with no tables. It creates each table already in its latest form, so
    // none of the migration steps are replayed here. For example, `SeriesEntity` is created
    // without `notifyOnReveal`, which matches what step 11 leaves behind.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The final argument 0 is the number of bound parameters; none of these DDL statements take
      // any.
      driver.execute(null, """
          |CREATE TABLE AttachmentEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    todoItemId TEXT NOT NULL,
          |    fileName TEXT NOT NULL,
          |    contentType TEXT NOT NULL,
          |    sizeBytes INTEGER NOT NULL,
          |    createdAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AvatarEntity (
          |    userId TEXT NOT NULL PRIMARY KEY,
          |    version INTEGER NOT NULL,
          |    image BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE InvitationEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    listId TEXT NOT NULL,
          |    listName TEXT NOT NULL,
          |    listEmojiIcon TEXT NOT NULL,
          |    email TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    inviterName TEXT,
          |    expiresAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE ListEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    emojiIcon TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE MembershipEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    userId TEXT NOT NULL,
          |    listId TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    orderingKey TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE NotifiedEventEntity (
          |    key TEXT NOT NULL PRIMARY KEY
          |)
          """.trimMargin(), 0)
      // With `AUTOINCREMENT`, SQLite never hands out a `seq` lower than one already used, even
      // after rows are deleted. Ordering by `seq` therefore gives the order in which changes were
      // queued.
      driver.execute(null, """
          |CREATE TABLE PendingChangeEntity (
          |    seq INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    todoItemId TEXT NOT NULL,
          |    subitemId TEXT,
          |    kind TEXT NOT NULL,
          |    fieldKey TEXT,
          |    payload TEXT NOT NULL,
          |    changedAt TEXT NOT NULL,
          |    notBefore TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SeriesEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    listId TEXT NOT NULL,
          |    intervalCount INTEGER NOT NULL,
          |    intervalUnit TEXT NOT NULL,
          |    schedule TEXT NOT NULL,
          |    revealLeadDays INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SettingEntity (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    settingValue TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SubitemEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    todoItemId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    done INTEGER NOT NULL,
          |    orderingKey TEXT NOT NULL,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Fresh installs get `orderingKey`, the assignee and series columns, and
      // `assigneeAvatarVersion` in this position. Upgraded databases get them appended by `ALTER
      // TABLE` in later steps. Column positions therefore differ between the two, and only queries
      // that name their columns see the same result.
      driver.execute(null, """
          |CREATE TABLE TodoItemEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    listId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    description TEXT,
          |    dueDate TEXT,
          |    dueTime TEXT,
          |    priority TEXT,
          |    orderingKey TEXT NOT NULL,
          |    -- The Assignee (CONTEXT.md#Assignee): the id, so a sync can tell a new assignment from an old
          |    -- one, and the display name as the server reported it, so a name shows without a Members lookup.
          |    assigneeId TEXT,
          |    assigneeName TEXT,
          |    -- CONTEXT.md#Series: the Series this is an instance of (see Series.sq), and its Reveal Date —
          |    -- a local date, never an instant (ADR-0024).
          |    seriesId TEXT,
          |    revealDate TEXT,
          |    createdAt TEXT NOT NULL,
          |    updatedAt TEXT NOT NULL,
          |    -- The Assignee's profile image version (issue #44, see Avatars.sq); null without one.
          |    assigneeAvatarVersion INTEGER
          |)
          """.trimMargin(), 0)
      // Indexes come after all tables because each one refers to a table that must already exist.
      driver.execute(null, """CREATE INDEX attachment_todo_item_id_idx ON AttachmentEntity (todoItemId)""",
          0)
      driver.execute(null, """CREATE INDEX membership_user_id_idx ON MembershipEntity (userId)""", 0)
      driver.execute(null, """
          |CREATE INDEX pending_change_todo_item_idx ON PendingChangeEntity (todoItemId)
          """.trimMargin(), 0)
      driver.execute(null, """CREATE INDEX subitem_todo_item_id_idx ON SubitemEntity (todoItemId)""",
          0)
      driver.execute(null, """CREATE INDEX todo_item_list_id_idx ON TodoItemEntity (listId)""", 0)
      return QueryResult.Unit
    }

    // Each block runs when the range crosses its step, meaning `oldVersion <= N` and `newVersion >
    // N`. Blocks run top to bottom, so the steps apply in ascending order. For example, old 5 and
    // new 8 runs the blocks for 5, 6 and 7 and skips the rest. If both arguments are equal, no
    // block runs.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE TodoItemEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    title TEXT NOT NULL,
            |    description TEXT,
            |    dueDate TEXT,
            |    dueTime TEXT,
            |    priority TEXT,
            |    createdAt TEXT NOT NULL,
            |    updatedAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """CREATE INDEX todo_item_list_id_idx ON TodoItemEntity (listId)""",
            0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """
            |CREATE TABLE SubitemEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    todoItemId TEXT NOT NULL,
            |    title TEXT NOT NULL,
            |    done INTEGER NOT NULL,
            |    createdAt TEXT NOT NULL,
            |    updatedAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """CREATE INDEX subitem_todo_item_id_idx ON SubitemEntity (todoItemId)""",
            0)
      }
      // SQLite rejects adding a `NOT NULL` column without a default. The empty-string default lets
      // the statement succeed and fills every existing row with `''`.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """
            |ALTER TABLE TodoItemEntity ADD COLUMN orderingKey TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE SubitemEntity ADD COLUMN orderingKey TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
      }
      // These columns are nullable, so rows that existed before this step read NULL for both.
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN assigneeId TEXT", 0)
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN assigneeName TEXT", 0)
      }
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, """
            |CREATE TABLE NotifiedEventEntity (
            |    key TEXT NOT NULL PRIMARY KEY
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE SettingEntity (
            |    key TEXT NOT NULL PRIMARY KEY,
            |    settingValue TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // `SeriesEntity` starts here with a `notifyOnReveal` column. Step 11 rebuilds the table
      // without that column.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN seriesId TEXT", 0)
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN revealDate TEXT", 0)
        driver.execute(null, """
            |CREATE TABLE SeriesEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    intervalCount INTEGER NOT NULL,
            |    intervalUnit TEXT NOT NULL,
            |    schedule TEXT NOT NULL,
            |    revealLeadDays INTEGER NOT NULL,
            |    notifyOnReveal INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """
            |CREATE TABLE AttachmentEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    todoItemId TEXT NOT NULL,
            |    fileName TEXT NOT NULL,
            |    contentType TEXT NOT NULL,
            |    sizeBytes INTEGER NOT NULL,
            |    createdAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """CREATE INDEX attachment_todo_item_id_idx ON AttachmentEntity (todoItemId)""",
            0)
      }
      // This table is temporary. Step 10 drops it, so a database migrating from 9 straight to 14
      // creates it and then removes it within the same run.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, """
            |CREATE TABLE WidgetCompletionEntity (
            |    todoItemId TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    completedOn TEXT NOT NULL,
            |    committed INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // `IF EXISTS` keeps the drop from failing when the table is not present.
      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(null, "DROP TABLE IF EXISTS WidgetCompletionEntity", 0)
        driver.execute(null, """
            |CREATE TABLE PendingChangeEntity (
            |    seq INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    todoItemId TEXT NOT NULL,
            |    subitemId TEXT,
            |    kind TEXT NOT NULL,
            |    fieldKey TEXT,
            |    payload TEXT NOT NULL,
            |    changedAt TEXT NOT NULL,
            |    notBefore TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            """CREATE INDEX pending_change_todo_item_idx ON PendingChangeEntity (todoItemId)""", 0)
      }
      // The table is rebuilt to remove `notifyOnReveal`. The steps are: create a copy without that
      // column, copy the other six columns across, drop the old table, and rename the copy.
      // Existing series rows survive with their ids.
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(null, """
            |CREATE TABLE SeriesEntity_new (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    intervalCount INTEGER NOT NULL,
            |    intervalUnit TEXT NOT NULL,
            |    schedule TEXT NOT NULL,
            |    revealLeadDays INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO SeriesEntity_new (id, listId, intervalCount, intervalUnit, schedule, revealLeadDays)
            |SELECT id, listId, intervalCount, intervalUnit, schedule, revealLeadDays FROM SeriesEntity
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE SeriesEntity", 0)
        driver.execute(null, "ALTER TABLE SeriesEntity_new RENAME TO SeriesEntity", 0)
        // Removes the stored on/off setting tied to the column dropped above. After this, the
        // `RECURRING_REVEAL` key no longer exists in `SettingEntity`.
        driver.execute(null,
            "DELETE FROM SettingEntity WHERE key = 'notifications.enabled.RECURRING_REVEAL'", 0)
      }
      // The new column is nullable, so existing to-do rows read NULL until they are written again.
      if (oldVersion <= 12 && newVersion > 12) {
        driver.execute(null, "ALTER TABLE TodoItemEntity ADD COLUMN assigneeAvatarVersion INTEGER", 0)
        driver.execute(null, """
            |CREATE TABLE AvatarEntity (
            |    userId TEXT NOT NULL PRIMARY KEY,
            |    version INTEGER NOT NULL,
            |    image BLOB NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // `InvitationEntity` is new at this step, so any existing database starts with no rows in
      // it.
      if (oldVersion <= 13 && newVersion > 13) {
        driver.execute(null, """
            |CREATE TABLE InvitationEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    listId TEXT NOT NULL,
            |    listName TEXT NOT NULL,
            |    listEmojiIcon TEXT NOT NULL,
            |    email TEXT NOT NULL,
            |    role TEXT NOT NULL,
            |    inviterName TEXT,
            |    expiresAt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        // The `ADDED_TO_LIST` setting key becomes `INVITATIONS`, keeping its stored value.
        driver.execute(null, """
            |UPDATE SettingEntity SET key = 'notifications.enabled.INVITATIONS' WHERE key = 'notifications.enabled.ADDED_TO_LIST'
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    // The callback list is filtered once, against the original `oldVersion`, and sorted by
    // `afterVersion`. For each callback, the steps up to `afterVersion + 1` run first, then the
    // callback's block runs against that schema. For example, old 10, new 14 and one callback at
    // 11 gives: `migrateInternal(10, 12)` runs steps 10 and 11, the callback runs, then
    // `migrateInternal(12, 14)` runs steps 12 and 13. Callbacks at or above `newVersion`, or below
    // `oldVersion`, never run.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // `lastVersion` carries the version reached so far between callbacks. Each later
      // `migrateInternal` call starts from it, so no step runs twice. When two callbacks share an
      // `afterVersion`, the second call covers an empty range and runs no steps, but both blocks
      // still run.
      var lastVersion = oldVersion
      callbacks.filter { it.afterVersion in lastVersion until newVersion }.sortedBy { it.afterVersion
          }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // This covers the steps after the last callback. When no callback is given, it is the only
      // call and runs the whole range at once.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
