/*
 * Builds the database and wipes it. createCynoroDatabase pairs a driver with the column adapters
 * that map model types to stored values. clearAllTables empties every table group through its
 * query object inside one transaction. Callers first obtain a driver, for example from
 * AndroidDatabaseDriverFactory, and then pass it here.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.Schedule

/**
 * Enums go through EnumColumnAdapter, which writes a constant's name and reads it back by name.
 * Renaming a Role, Priority, IntervalUnit or Schedule constant therefore makes existing rows fail
 * to decode.
 */
public fun createCynoroDatabase(driver: SqlDriver): CynoroDatabase =
    CynoroDatabase(
        driver = driver,
        ListEntityAdapter = ListEntity.Adapter(
            updatedAtAdapter = InstantAdapter,
        ),
        MembershipEntityAdapter = MembershipEntity.Adapter(
            roleAdapter = EnumColumnAdapter<Role>(),
            updatedAtAdapter = InstantAdapter,
        ),
        TodoItemEntityAdapter = TodoItemEntity.Adapter(
            dueDateAdapter = LocalDateAdapter,
            dueTimeAdapter = LocalTimeAdapter,
            priorityAdapter = EnumColumnAdapter<Priority>(),
            revealDateAdapter = LocalDateAdapter,
            createdAtAdapter = InstantAdapter,
            updatedAtAdapter = InstantAdapter,
        ),
        SubitemEntityAdapter = SubitemEntity.Adapter(
            createdAtAdapter = InstantAdapter,
            updatedAtAdapter = InstantAdapter,
        ),
        AttachmentEntityAdapter = AttachmentEntity.Adapter(
            createdAtAdapter = InstantAdapter,
        ),
        PendingChangeEntityAdapter = PendingChangeEntity.Adapter(
            changedAtAdapter = InstantAdapter,
            notBeforeAdapter = InstantAdapter,
        ),
        InvitationEntityAdapter = InvitationEntity.Adapter(
            roleAdapter = EnumColumnAdapter<Role>(),
            expiresAtAdapter = InstantAdapter,
        ),
        SeriesEntityAdapter = SeriesEntity.Adapter(
            intervalUnitAdapter = EnumColumnAdapter<IntervalUnit>(),
            scheduleAdapter = EnumColumnAdapter<Schedule>(),
        ),
    )

// Deletes every row in one transaction; dependent tables are cleared before the ones they reference.
public fun CynoroDatabase.clearAllTables() {
    // If any delete throws, the transaction rolls back, so no table is left half cleared.
    transaction {
        // Notified events are removed with deleteAllNotified, the only group here without a plain
        // deleteAll.
        notificationsQueries.deleteAllNotified()
        settingsQueries.deleteAll()
        subitemsQueries.deleteAll()
        todoItemsQueries.deleteAll()
        seriesQueries.deleteAll()
        attachmentsQueries.deleteAll()
        avatarsQueries.deleteAll()
        invitationsQueries.deleteAll()
        pendingChangesQueries.deleteAll()
        membershipsQueries.deleteAll()
        listsQueries.deleteAll()
    }
}
