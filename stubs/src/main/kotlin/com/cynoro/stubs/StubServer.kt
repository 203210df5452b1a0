/*
 * A stand-in for the Cynoro task server, for tests and the local start. It is an in-memory REST
 * server on 127.0.0.1 that answers the endpoints the app calls: auth, lists, members, invitations,
 * to-do items, subitems, archive, attachments, profile and avatar, preferences and /sync/changes.
 * Nothing is kept on disk, and no e-mail is sent: the verification link is printed to stdout.
 */
package com.cynoro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The server. [start] binds it to 127.0.0.1 on [port] (0 picks a free port) and sets [baseUrl];
 * [stop] ends it. Access tokens live [accessTokenSeconds] seconds.
 */
class StubServer(private val port: Int = 0, private val accessTokenSeconds: Long = 900) {
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    /** The address the app is pointed at, such as `http://127.0.0.1:8080`; set by [start]. */
    lateinit var baseUrl: String
        private set

    private val users = LinkedHashMap<String, User>()
    private val lists = LinkedHashMap<String, TaskList>()
    private val invites = LinkedHashMap<String, Invite>()
    private val items = LinkedHashMap<String, Item>()
    private val accessTokens = HashMap<String, Pair<String, Instant>>()
    private val refreshTokens = HashMap<String, String>()
    private val verifyTokens = HashMap<String, String>()
    private val lastLinks = HashMap<String, String>()

    fun start(): StubServer {
        executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The last verification link "e-mailed" to [email] by a registration, or null. */
    @Synchronized
    fun verificationLink(email: String): String? = lastLinks[email.trim().lowercase()]

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = Call(ex)
            synchronized(this) { route(call) }
        } catch (e: ApiException) {
            if (e.status == 401) ex.responseHeaders.set("WWW-Authenticate", "Bearer")
            json(obj("code" to e.code, "message" to e.message, "details" to null), e.status)
        } catch (e: IllegalArgumentException) { // malformed JSON or a value of the wrong type
            json(obj("code" to "VALIDATION_FAILED", "message" to e.message, "details" to null), 400)
        } catch (e: DateTimeException) {
            json(obj("code" to "VALIDATION_FAILED", "message" to e.message, "details" to null), 400)
        } catch (e: Exception) {
            json(obj("code" to "INTERNAL_ERROR", "message" to e.toString(), "details" to null), 500)
        }
        ex.responseHeaders.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
        reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun route(c: Call): Reply {
        fun on(method: String, pattern: String): List<String>? {
            val parts = pattern.split('/')
            if (c.method != method || parts.size != c.path.size) return null
            val args = ArrayList<String>()
            for (i in parts.indices) {
                if (parts[i] == "*") args += c.path[i] else if (parts[i] != c.path[i]) return null
            }
            return args
        }
        on("POST", "auth/register")?.let { return register(c.json()) }
        on("POST", "auth/login")?.let { return login(c.json()) }
        on("POST", "auth/refresh")?.let { return refresh(c.json()) }
        on("POST", "auth/logout")?.let { c.json().str("refreshToken")?.let(refreshTokens::remove); return NO_CONTENT }
        on("GET", "auth/verify")?.let { return verify(c.query["token"]) }

        val me = caller(c)
        on("GET", "me")?.let { return json(meBody(me)) }
        on("PUT", "me/avatar")?.let { return uploadAvatar(me, filePart(c)) }
        on("DELETE", "me/avatar")?.let { me.avatar = null; me.avatarVersion = null; return NO_CONTENT }
        on("GET", "users/*/avatar")?.let { (userId) ->
            val user = users[userId]?.takeIf { it.avatar != null } ?: throw ApiException(404, "AVATAR_NOT_FOUND", "No avatar.")
            return Reply(200, user.avatar!!, user.avatarType)
        }
        on("GET", "me/preferences")?.let { return json(preferencesBody(me)) }
        on("PATCH", "me/preferences")?.let { return updatePreferences(me, c.json()) }
        on("GET", "me/invites")?.let {
            return json(invites.values.filter { it.email == me.email && it.isPending() }.map(::inviteBody))
        }
        on("POST", "me/invites/*/accept")?.let { (id) -> return json(acceptInvite(me, id)) }
        on("POST", "me/invites/*/decline")?.let { (id) -> invites.remove(myInvite(me, id).id); return NO_CONTENT }

        on("GET", "lists")?.let { return json(lists.values.filter { me.id in it.members }.map { listBody(it, me) }) }
        on("POST", "lists")?.let { return json(createList(me, c.json()), 201) }
        on("PATCH", "lists/*")?.let { (l) -> return json(updateList(me, memberList(me, l), c.json())) }
        on("DELETE", "lists/*")?.let { (l) -> deleteList(adminList(me, l)); return NO_CONTENT }
        on("GET", "lists/*/members")?.let { (l) ->
            val list = memberList(me, l)
            return json(list.members.entries.map { (userId, m) -> memberBody(users.getValue(userId), m) })
        }
        on("PATCH", "lists/*/members/*")?.let { (l, u) -> return json(changeRole(me, l, u, c.json())) }
        on("DELETE", "lists/*/members/*")?.let { (l, u) -> removeMember(me, l, u); return NO_CONTENT }
        on("POST", "lists/*/invites")?.let { (l) -> return json(createInvite(me, adminList(me, l), c.json()), 201) }
        on("GET", "lists/*/invites")?.let { (l) ->
            val list = adminList(me, l)
            return json(invites.values.filter { it.listId == list.id && it.isPending() }.map(::inviteBody))
        }
        on("DELETE", "lists/*/invites/*")?.let { (l, i) ->
            val list = adminList(me, l)
            invites[i]?.takeIf { it.listId == list.id } ?: throw ApiException(404, "INVITE_NOT_FOUND", "No such invite.")
            invites.remove(i)
            return NO_CONTENT
        }

        on("GET", "lists/*/todo-items")?.let { (l) ->
            val list = memberList(me, l)
            return json(activeItems(list).map(::itemBody))
        }
        on("GET", "lists/*/todo-items/archived")?.let { (l) -> return json(archivePage(memberList(me, l), c.query["cursor"])) }
        on("POST", "lists/*/todo-items/resort")?.let { (l) -> return json(resort(memberList(me, l), c.json())) }
        on("POST", "lists/*/todo-items")?.let { (l) ->
            val item = createItem(memberList(me, l), c.json(), c.changedAt()).first
            return json(itemBody(item), 201)
        }
        on("GET", "lists/*/todo-items/*")?.let { (l, t) -> return json(itemBody(item(memberList(me, l), t))) }
        on("PATCH", "lists/*/todo-items/*")?.let { (l, t) ->
            val list = memberList(me, l)
            val item = item(list, t)
            patchItem(list, item, c.json(), c.changedAt())
            return json(itemBody(item))
        }
        on("POST", "lists/*/todo-items/*/archive")?.let { (l, t) ->
            val list = memberList(me, l)
            val item = item(list, t)
            archive(list, item, LocalDate.parse(c.json().need("completedOn")))
            return json(itemBody(item))
        }
        on("DELETE", "lists/*/todo-items/*")?.let { (l, t) -> items.remove(item(memberList(me, l), t).id); return NO_CONTENT }

        on("GET", "lists/*/todo-items/*/subitems")?.let { (l, t) ->
            return json(item(memberList(me, l), t).subitems.values.sortedBy { it.orderingKey }.map(::subitemBody))
        }
        on("POST", "lists/*/todo-items/*/subitems")?.let { (l, t) ->
            val sub = createSubitem(item(memberList(me, l), t), c.json(), c.changedAt()).first
            return json(subitemBody(sub), 201)
        }
        on("PATCH", "lists/*/todo-items/*/subitems/*")?.let { (l, t, s) ->
            val sub = subitem(item(memberList(me, l), t), s)
            patchSubitem(sub, c.json(), c.changedAt())
            return json(subitemBody(sub))
        }
        on("DELETE", "lists/*/todo-items/*/subitems/*")?.let { (l, t, s) ->
            val item = item(memberList(me, l), t)
            item.subitems.remove(subitem(item, s).id)
            return NO_CONTENT
        }

        on("POST", "lists/*/todo-items/*/attachments")?.let { (l, t) ->
            return json(attachmentBody(addAttachment(item(memberList(me, l), t), filePart(c))), 201)
        }
        on("GET", "lists/*/todo-items/*/attachments/*/content")?.let { (l, t, a) ->
            val attachment = attachment(item(memberList(me, l), t), a)
            return Reply(200, attachment.bytes, attachment.contentType)
        }
        on("DELETE", "lists/*/todo-items/*/attachments/*")?.let { (l, t, a) ->
            val item = item(memberList(me, l), t)
            item.attachments.remove(attachment(item, a).id)
            return NO_CONTENT
        }

        on("POST", "sync/changes")?.let { return json(sync(me, c.json())) }
        throw ApiException(404, "NOT_FOUND", "No such endpoint: ${c.method} /${c.path.joinToString("/")}")
    }

    // region Auth

    private fun register(body: JsonObject): Reply {
        val email = body.need("email").trim().lowercase()
        val password = body.need("password")
        val displayName = body.need("displayName").trim()
        if ('@' !in email || password.isEmpty() || displayName.isEmpty()) {
            throw invalid("An e-mail address, a password and a name are required.")
        }
        if (users.values.any { it.email == email }) {
            throw ApiException(409, "EMAIL_ALREADY_REGISTERED", "An account with this e-mail already exists.")
        }
        val salt = randomToken()
        val user = User(uuid(), email, displayName, salt, hash(salt, password))
        users[user.id] = user
        val token = randomToken()
        verifyTokens[token] = user.id
        val link = "$baseUrl/auth/verify?token=$token"
        lastLinks[email] = link
        println("[stub server] verification e-mail to $email: $link")
        System.out.flush()
        return json(obj("message" to "Check your e-mail to verify your account."), 201)
    }

    private fun login(body: JsonObject): Reply {
        val email = body.need("email").trim().lowercase()
        val user = users.values.firstOrNull { it.email == email }
        if (user == null || user.passwordHash != hash(user.salt, body.need("password"))) {
            throw ApiException(401, "INVALID_CREDENTIALS", "Incorrect e-mail or password.")
        }
        if (!user.verified) throw ApiException(403, "ACCOUNT_NOT_VERIFIED", "Verify your e-mail address first.")
        return json(issueTokens(user))
    }

    private fun refresh(body: JsonObject): Reply {
        // Refresh tokens rotate: each one is good for a single refresh.
        val userId = refreshTokens.remove(body.need("refreshToken"))
            ?: throw ApiException(401, "INVALID_REFRESH_TOKEN", "The session has ended.")
        return json(issueTokens(users.getValue(userId)))
    }

    private fun verify(token: String?): Reply {
        val user = token?.let(verifyTokens::get)?.let(users::get)
            ?: return html(400, "This verification link is invalid or has expired.")
        user.verified = true
        return html(200, "Your e-mail address is verified. You can go back to the app and sign in.")
    }

    /** A JWT-shaped access token (payload `sub` and `exp`) and a refresh token. */
    private fun issueTokens(user: User): JsonObject {
        val expires = Instant.now().plusSeconds(accessTokenSeconds)
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(
            obj("sub" to user.id, "exp" to expires.epochSecond, "iat" to Instant.now().epochSecond, "jti" to uuid())
                .toString().toByteArray(),
        )
        // The third dot-separated part is random bytes, not the HS256 signature over header and
        // payload that the header names and that a standard JWT carries. [caller] accepts a token
        // only by an exact match in [accessTokens], and it checks expiry against the stored
        // Instant, not against the encoded `exp`.
        val access = "$header.$payload.${randomToken()}"
        accessTokens[access] = user.id to expires
        val refresh = randomToken()
        refreshTokens[refresh] = user.id
        return obj("accessToken" to access, "refreshToken" to refresh)
    }

    private fun caller(c: Call): User {
        val token = c.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val (userId, expires) = token?.let(accessTokens::get)
            ?: throw ApiException(401, "UNAUTHORIZED", "A valid access token is required.")
        if (Instant.now() >= expires) {
            accessTokens.remove(token)
            throw ApiException(401, "TOKEN_EXPIRED", "The access token has expired.")
        }
        return users.getValue(userId)
    }

    // endregion
    // region Profile and preferences

    private fun uploadAvatar(me: User, part: Part): Reply {
        if (part.type !in AVATAR_TYPES) throw ApiException(415, "UNSUPPORTED_IMAGE_TYPE", "Use a PNG, JPEG, WebP or GIF image.")
        if (part.bytes.size > MAX_AVATAR_BYTES) throw ApiException(413, "AVATAR_TOO_LARGE", "The photo is over 5 MiB.")
        me.avatar = part.bytes
        me.avatarType = part.type
        me.avatarUploads++
        me.avatarVersion = me.avatarUploads
        return json(meBody(me))
    }

    private fun updatePreferences(me: User, body: JsonObject): Reply {
        val balance = body.str("urgencyBalance")?.toInt() ?: me.urgencyBalance
        val lookAhead = body.str("urgencyLookAheadDays")?.toInt() ?: me.urgencyLookAheadDays
        if (balance !in 0..100 || lookAhead !in 1..60) throw invalid("urgencyBalance is 0..100, urgencyLookAheadDays 1..60.")
        me.urgencyBalance = balance
        me.urgencyLookAheadDays = lookAhead
        return json(preferencesBody(me))
    }

    // endregion
    // region Lists, members and invitations

    private fun memberList(me: User, listId: String): TaskList =
        lists[listId]?.takeIf { me.id in it.members } ?: throw ApiException(404, "LIST_NOT_FOUND", "No such list.")

    private fun adminList(me: User, listId: String): TaskList =
        memberList(me, listId).also {
            if (it.members.getValue(me.id).role != ADMIN) throw ApiException(403, "FORBIDDEN", "Only an admin can do this.")
        }

    /** A membership key sorting after the user's other lists, so a new list comes last. */
    private fun nextListKey(user: User): String =
        keyAfter(lists.values.mapNotNull { it.members[user.id]?.orderingKey }.maxOrNull())

    private fun createList(me: User, body: JsonObject): JsonObject {
        val list = TaskList(uuid(), body.need("name").trim().ifEmpty { throw invalid("A name is required.") }, body.need("emojiIcon"), now())
        list.members[me.id] = Membership(uuid(), ADMIN, nextListKey(me))
        lists[list.id] = list
        return listBody(list, me)
    }

    private fun updateList(me: User, list: TaskList, body: JsonObject): JsonObject {
        val name = body.str("name")?.trim()
        val emoji = body.str("emojiIcon")
        if (name != null || emoji != null) {
            if (list.members.getValue(me.id).role != ADMIN) throw ApiException(403, "FORBIDDEN", "Only an admin can edit the list.")
            if (name?.isEmpty() == true) throw invalid("A name is required.")
            name?.let { list.name = it }
            emoji?.let { list.emojiIcon = it }
            list.updatedAt = now()
        }
        // The ordering key belongs to the caller's own membership: each member orders their lists.
        body.str("orderingKey")?.let { list.members.getValue(me.id).orderingKey = it }
        return listBody(list, me)
    }

    private fun deleteList(list: TaskList) {
        lists.remove(list.id)
        items.values.removeIf { it.listId == list.id }
        invites.values.removeIf { it.listId == list.id }
    }

    private fun changeRole(me: User, listId: String, userId: String, body: JsonObject): JsonObject {
        val list = adminList(me, listId)
        val member = list.members[userId] ?: throw ApiException(404, "MEMBER_NOT_FOUND", "No such member.")
        val role = body.need("role").also { it.oneOf(ROLES, "role") }
        if (role != ADMIN && member.role == ADMIN && list.admins() == 1) throw lastAdmin()
        member.role = role
        return memberBody(users.getValue(userId), member)
    }

    /** Removes a member, or, when [userId] is the caller, leaves the list (its last member deletes it). */
    private fun removeMember(me: User, listId: String, userId: String) {
        val list = if (userId == me.id) memberList(me, listId) else adminList(me, listId)
        val member = list.members[userId] ?: throw ApiException(404, "MEMBER_NOT_FOUND", "No such member.")
        if (list.members.size == 1) return deleteList(list)
        if (member.role == ADMIN && list.admins() == 1) throw lastAdmin()
        list.members.remove(userId)
        items.values.filter { it.listId == list.id && it.assigneeId == userId }.forEach { it.assigneeId = null }
    }

    private fun createInvite(me: User, list: TaskList, body: JsonObject): JsonObject {
        val email = body.need("email").trim().lowercase()
        val role = body.need("role").also { it.oneOf(ROLES, "role") }
        if ('@' !in email) throw invalid("An e-mail address is required.")
        if (list.members.keys.any { users.getValue(it).email == email }) {
            throw ApiException(409, "ALREADY_A_MEMBER", "That person is already on this list.")
        }
        if (invites.values.any { it.listId == list.id && it.email == email && it.isPending() }) {
            throw ApiException(409, "ALREADY_INVITED", "That address has already been invited.")
        }
        val invite = Invite(uuid(), list.id, email, role, me.id, now().plus(INVITE_DAYS, ChronoUnit.DAYS))
        invites[invite.id] = invite
        return inviteBody(invite)
    }

    private fun myInvite(me: User, inviteId: String): Invite =
        invites[inviteId]?.takeIf { it.email == me.email && it.isPending() && it.listId in lists }
            ?: throw ApiException(404, "INVITE_NOT_FOUND", "The invitation is no longer open.")

    private fun acceptInvite(me: User, inviteId: String): JsonObject {
        val invite = myInvite(me, inviteId)
        invites.remove(invite.id)
        val list = lists.getValue(invite.listId)
        if (me.id !in list.members) list.members[me.id] = Membership(uuid(), invite.role, nextListKey(me))
        return listBody(list, me)
    }

    private fun TaskList.admins() = members.values.count { it.role == ADMIN }

    private fun lastAdmin() = ApiException(409, "LAST_ADMIN_REQUIRED", "A list needs at least one admin.")

    // endregion
    // region To-do items

    private fun item(list: TaskList, id: String): Item =
        items[id]?.takeIf { it.listId == list.id } ?: throw ApiException(404, "TODO_ITEM_NOT_FOUND", "No such to-do item.")

    private fun activeItems(list: TaskList): List<Item> =
        items.values.filter { it.listId == list.id && it.archivedAt == null }.sortedWith(compareBy({ it.orderingKey }, { it.createdAt }))

    /** Creates an item under the client's id; a repeated id gives back the item it already made. */
    private fun createItem(list: TaskList, body: JsonObject, at: Instant): Pair<Item, Boolean> {
        val id = body.need("id")
        items[id]?.let { if (it.listId == list.id) return it to false else throw invalid("The id $id is taken.") }
        val title = body.need("title").also { if (it.isBlank()) throw invalid("A title is required.") }
        val assignee = body.str("assigneeId")?.also { if (it !in list.members) throw invalid("The assignee is not a member.") }
        val item = Item(id, list.id, title, now()).apply {
            description = body.str("description")
            dueDate = body.str("dueDate")?.let(LocalDate::parse)
            dueTime = body.str("dueTime")?.also { LocalTime.parse(it) }
            priority = body.str("priority")?.also { it.oneOf(PRIORITIES, "priority") }
            assigneeId = assignee
            repeat = body.obj("repeat")?.let { repeatOf(it, uuid()) }
            orderingKey = keyAfter(activeItems(list).maxOfOrNull { it.orderingKey })
            ITEM_FIELDS.forEach { stamps[it] = at }
        }
        items[id] = item
        return item to true
    }

    /**
     * Applies a patch: each key present sets its field (an explicit null clears it). A field
     * changed later than [at] keeps its value (last writer wins). Returns false when nothing applied.
     */
    private fun patchItem(list: TaskList, item: Item, patch: JsonObject, at: Instant): Boolean {
        if (patch.keys.none { it in PATCH_KEYS }) throw invalid("The patch changes nothing.")
        if ("title" in patch && patch.str("title").isNullOrBlank()) throw invalid("A title is required.")
        if ("orderingKey" in patch && patch.str("orderingKey").isNullOrEmpty()) throw invalid("An ordering key is required.")
        val dueDate = patch.str("dueDate")?.let(LocalDate::parse)
        patch.str("dueTime")?.let(LocalTime::parse)
        patch.str("priority")?.oneOf(PRIORITIES, "priority")
        patch.str("assigneeId")?.let { if (it !in list.members) throw invalid("The assignee is not a member.") }
        val repeat = patch.obj("repeat")?.let { repeatOf(it, item.repeat?.seriesId ?: uuid()) }

        var applied = false
        fun field(name: String, vararg keys: String, set: () -> Unit) {
            if (keys.any { it in patch } && item.stamps.claim(name, at)) {
                set()
                applied = true
            }
        }
        field("title", "title") { item.title = patch.str("title")!! }
        field("description", "description") { item.description = patch.str("description") }
        field("due", "dueDate", "dueTime") {
            if ("dueDate" in patch) item.dueDate = dueDate
            if ("dueTime" in patch) item.dueTime = patch.str("dueTime")
        }
        field("priority", "priority") { item.priority = patch.str("priority") }
        field("assignee", "assigneeId") { item.assigneeId = patch.str("assigneeId") }
        field("orderingKey", "orderingKey") { item.orderingKey = patch.str("orderingKey")!! }
        field("repeat", "repeat") {
            item.repeat = repeat
            if (repeat == null) item.revealDate = null
        }
        if (applied) item.updatedAt = now()
        return applied
    }

    /** Archives an item; a repeating one gets its next occurrence. False if it was archived already. */
    private fun archive(list: TaskList, item: Item, completedOn: LocalDate): Boolean {
        if (item.archivedAt != null) return false
        item.archivedAt = now()
        item.updatedAt = item.archivedAt!!
        val repeat = item.repeat ?: return true
        val from = if (repeat.schedule == "FIXED") item.dueDate ?: completedOn else completedOn
        val n = repeat.intervalCount.toLong()
        val due = when (repeat.intervalUnit) {
            "DAYS" -> from.plusDays(n)
            "WEEKS" -> from.plusWeeks(n)
            "MONTHS" -> from.plusMonths(n)
            else -> from.plusYears(n)
        }
        val next = Item(uuid(), list.id, item.title, now()).apply {
            description = item.description
            dueDate = due
            dueTime = item.dueTime
            priority = item.priority
            assigneeId = item.assigneeId
            this.repeat = repeat
            revealDate = due.minusDays(repeat.revealLeadDays.toLong())
            orderingKey = keyAfter(activeItems(list).maxOfOrNull { it.orderingKey })
        }
        // The next occurrence starts with the same subitems, none of them done.
        item.subitems.values.sortedBy { it.orderingKey }.forEach {
            val copy = Subitem(uuid(), next.id, it.title, it.orderingKey, next.createdAt)
            next.subitems[copy.id] = copy
        }
        items[next.id] = next
        return true
    }

    private fun archivePage(list: TaskList, cursor: String?): JsonObject {
        val archived = items.values.filter { it.listId == list.id && it.archivedAt != null }
            .sortedWith(compareByDescending<Item> { it.archivedAt }.thenBy { it.id })
        val from = cursor?.toIntOrNull() ?: 0
        val page = archived.drop(from).take(ARCHIVE_PAGE_SIZE)
        val end = from + page.size
        return obj("items" to page.map(::itemBody), "nextCursor" to if (end < archived.size) end.toString() else null)
    }

    /** Gives the active items new ordering keys, sorted by due date or by priority (ties keep their order). */
    private fun resort(list: TaskList, body: JsonObject): List<JsonObject> {
        val sorted = when (body.need("criterion")) {
            "DUE_DATE" -> activeItems(list).sortedWith(compareBy(nullsLast<String>()) { it.dueDate?.toString()?.plus(it.dueTime ?: "~") })
            "PRIORITY" -> activeItems(list).sortedBy { it.priority?.let { p -> -PRIORITIES.indexOf(p) } ?: 1 }
            else -> throw invalid("criterion is DUE_DATE or PRIORITY.")
        }
        var key = ""
        sorted.forEach {
            key = keyAfter(key)
            it.orderingKey = key
            it.updatedAt = now()
        }
        return sorted.map(::itemBody)
    }

    // endregion
    // region Subitems and attachments

    private fun subitem(item: Item, id: String): Subitem =
        item.subitems[id] ?: throw ApiException(404, "SUBITEM_NOT_FOUND", "No such subitem.")

    private fun createSubitem(item: Item, body: JsonObject, at: Instant): Pair<Subitem, Boolean> {
        val id = body.need("id")
        item.subitems[id]?.let { return it to false }
        if (items.values.any { id in it.subitems }) throw invalid("The id $id is taken.")
        val title = body.need("title").also { if (it.isBlank()) throw invalid("A title is required.") }
        val sub = Subitem(id, item.id, title, keyAfter(item.subitems.values.maxOfOrNull { it.orderingKey }), now())
        SUBITEM_FIELDS.forEach { sub.stamps[it] = at }
        item.subitems[id] = sub
        return sub to true
    }

    /** As [patchItem], for a subitem's title, done and ordering key. */
    private fun patchSubitem(sub: Subitem, patch: JsonObject, at: Instant): Boolean {
        if (patch.keys.none { it in SUBITEM_FIELDS }) throw invalid("The patch changes nothing.")
        if ("title" in patch && patch.str("title").isNullOrBlank()) throw invalid("A title is required.")
        if ("orderingKey" in patch && patch.str("orderingKey").isNullOrEmpty()) throw invalid("An ordering key is required.")
        val done = if ("done" in patch) patch.str("done")?.toBooleanStrict() ?: throw invalid("done is true or false.") else null
        var applied = false
        SUBITEM_FIELDS.filter { it in patch && sub.stamps.claim(it, at) }.forEach {
            when (it) {
                "title" -> sub.title = patch.str(it)!!
                "done" -> sub.done = done!!
                else -> sub.orderingKey = patch.str(it)!!
            }
            applied = true
        }
        if (applied) sub.updatedAt = now()
        return applied
    }

    private fun attachment(item: Item, id: String): Attachment =
        item.attachments[id] ?: throw ApiException(404, "ATTACHMENT_NOT_FOUND", "No such attachment.")

    private fun addAttachment(item: Item, part: Part): Attachment {
        if (item.attachments.size >= MAX_ATTACHMENTS) throw ApiException(409, "TOO_MANY_ATTACHMENTS", "An item holds at most 5 files.")
        if (part.bytes.size > MAX_ATTACHMENT_BYTES) throw ApiException(413, "ATTACHMENT_TOO_LARGE", "The file is over 20 MiB.")
        if (ATTACHMENT_TYPES.none { part.type.startsWith(it) }) {
            throw ApiException(415, "UNSUPPORTED_ATTACHMENT_TYPE", "Files of type ${part.type} can't be attached.")
        }
        val attachment = Attachment(uuid(), item.id, part.fileName, part.type, part.bytes, now())
        item.attachments[attachment.id] = attachment
        item.updatedAt = now()
        return attachment
    }

    // endregion
    // region Sync

    /**
     * Applies the changes in order, one result each. Per-change problems are REJECTED results,
     * never a failure of the whole batch. Answers with every touched item that still exists.
     */
    private fun sync(me: User, body: JsonObject): JsonObject {
        val changes = body["changes"]?.jsonArray ?: throw invalid("changes is required.")
        val touchedItems = LinkedHashSet<String>()
        val touchedSubitems = LinkedHashSet<Pair<String, String>>()
        val results = changes.mapIndexed { index, element ->
            val change = element.jsonObject
            change.str("todoItemId")?.let { touchedItems += it }
            val (status, code) = try {
                (if (applyChange(me, change, touchedSubitems)) "APPLIED" else "STALE") to null
            } catch (e: ApiException) {
                "REJECTED" to e.code
            } catch (e: IllegalArgumentException) {
                "REJECTED" to "VALIDATION_FAILED"
            } catch (e: DateTimeException) {
                "REJECTED" to "VALIDATION_FAILED"
            }
            obj("index" to index, "status" to status, "code" to code)
        }
        val visible = touchedItems.mapNotNull { id -> items[id]?.takeIf { me.id in (lists[it.listId]?.members ?: emptyMap()) } }
        return obj(
            "results" to results,
            "todoItems" to visible.map(::itemBody),
            "subitems" to touchedSubitems.mapNotNull { (t, s) -> visible.firstOrNull { it.id == t }?.subitems?.get(s) }.map(::subitemBody),
        )
    }

    /** Applies one change; false when it was stale or had already been applied. */
    private fun applyChange(me: User, change: JsonObject, touchedSubitems: MutableSet<Pair<String, String>>): Boolean {
        val list = memberList(me, change.need("listId"))
        val todoItemId = change.need("todoItemId")
        val at = change.str("changedAt")?.let(Instant::parse) ?: now()
        return when (change.need("kind")) {
            "CREATE_TODO_ITEM" -> createItem(list, change.obj("todoItem") ?: throw invalid("todoItem is required."), at).second
            "UPDATE_TODO_ITEM" -> patchItem(list, item(list, todoItemId), patchOf(change, "todoItemPatch"), at)
            "ARCHIVE_TODO_ITEM" -> archive(list, item(list, todoItemId), LocalDate.parse(change.need("completedOn")))
            "DELETE_TODO_ITEM" -> items.remove(item(list, todoItemId).id) != null
            "CREATE_SUBITEM" -> {
                val body = change.obj("subitem") ?: throw invalid("subitem is required.")
                val sub = createSubitem(item(list, todoItemId), body, at)
                touchedSubitems += todoItemId to sub.first.id
                sub.second
            }
            "UPDATE_SUBITEM" -> {
                val sub = subitem(item(list, todoItemId), change.need("subitemId"))
                touchedSubitems += todoItemId to sub.id
                patchSubitem(sub, patchOf(change, "subitemPatch"), at)
            }
            "DELETE_SUBITEM" -> {
                val item = item(list, todoItemId)
                item.subitems.remove(subitem(item, change.need("subitemId")).id) != null
            }
            else -> throw invalid("Unknown change kind.")
        }
    }

    private fun patchOf(change: JsonObject, key: String): JsonObject = change.obj(key) ?: throw invalid("$key is required.")

    // endregion
    // region JSON bodies (every key written, null explicitly)

    private fun meBody(u: User) =
        obj("id" to u.id, "email" to u.email, "displayName" to u.displayName, "avatarVersion" to u.avatarVersion)

    private fun preferencesBody(u: User) =
        obj("urgencyBalance" to u.urgencyBalance, "urgencyLookAheadDays" to u.urgencyLookAheadDays)

    private fun listBody(list: TaskList, me: User): JsonObject {
        val m = list.members.getValue(me.id)
        return obj(
            "id" to list.id, "name" to list.name, "emojiIcon" to list.emojiIcon, "role" to m.role,
            "orderingKey" to m.orderingKey, "membershipId" to m.id, "updatedAt" to list.updatedAt,
        )
    }

    private fun memberBody(u: User, m: Membership) =
        obj("userId" to u.id, "displayName" to u.displayName, "email" to u.email, "role" to m.role, "avatarVersion" to u.avatarVersion)

    private fun inviteBody(i: Invite): JsonObject {
        val list = lists.getValue(i.listId)
        return obj(
            "id" to i.id, "listId" to list.id, "listName" to list.name, "listEmojiIcon" to list.emojiIcon, "email" to i.email,
            "role" to i.role, "inviterName" to users[i.inviterId]?.displayName, "expiresAt" to i.expiresAt,
        )
    }

    private fun itemBody(i: Item): JsonObject {
        val assignee = i.assigneeId?.let(users::get)
        return obj(
            "id" to i.id, "listId" to i.listId, "title" to i.title, "description" to i.description,
            "dueDate" to i.dueDate, "dueTime" to i.dueTime, "priority" to i.priority, "orderingKey" to i.orderingKey,
            "assigneeId" to i.assigneeId, "assigneeDisplayName" to assignee?.displayName,
            "assigneeAvatarVersion" to assignee?.avatarVersion,
            "repeat" to i.repeat?.let {
                obj(
                    "seriesId" to it.seriesId, "intervalCount" to it.intervalCount, "intervalUnit" to it.intervalUnit,
                    "schedule" to it.schedule, "revealLeadDays" to it.revealLeadDays,
                )
            },
            "revealDate" to i.revealDate, "archivedAt" to i.archivedAt, "createdAt" to i.createdAt,
            "updatedAt" to i.updatedAt, "attachments" to i.attachments.values.map(::attachmentBody),
        )
    }

    private fun subitemBody(s: Subitem) = obj(
        "id" to s.id, "todoItemId" to s.todoItemId, "title" to s.title, "done" to s.done,
        "orderingKey" to s.orderingKey, "createdAt" to s.createdAt, "updatedAt" to s.updatedAt,
    )

    private fun attachmentBody(a: Attachment) = obj(
        "id" to a.id, "todoItemId" to a.todoItemId, "fileName" to a.fileName, "contentType" to a.contentType,
        "sizeBytes" to a.bytes.size.toLong(), "createdAt" to a.createdAt,
    )

    // endregion

    private fun repeatOf(o: JsonObject, seriesId: String): Repeat {
        val count = o.need("intervalCount").toInt()
        val lead = o.need("revealLeadDays").toInt()
        if (count < 1 || lead < 0) throw invalid("intervalCount is at least 1, revealLeadDays at least 0.")
        return Repeat(
            seriesId, count, o.need("intervalUnit").also { it.oneOf(UNITS, "intervalUnit") },
            o.need("schedule").also { it.oneOf(SCHEDULES, "schedule") }, lead,
        )
    }

    private fun Invite.isPending() = expiresAt.isAfter(Instant.now())

    /** Reads the multipart part named `file`; its type comes from the part or, failing that, the file name. */
    private fun filePart(c: Call): Part {
        val boundary = c.header("Content-Type")?.let { Regex("boundary=\"?([^\";]+)").find(it) }?.groupValues?.get(1)
            ?: throw invalid("A multipart/form-data body is required.")
        val body = c.bytes
        val open = "--$boundary".toByteArray()
        val delimiter = "\r\n--$boundary".toByteArray()
        var at = body.indexOf(open, 0)
        // Each part: "--boundary" CRLF, headers, CRLF CRLF, content, then CRLF "--boundary" ("--" after it ends the body).
        while (at >= 0 && at + open.size + 1 < body.size && body[at + open.size] != '-'.code.toByte()) {
            val headersStart = at + open.size + 2
            val headersEnd = body.indexOf("\r\n\r\n".toByteArray(), headersStart)
            if (headersEnd < 0) break
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8).split("\r\n")
                .filter { ':' in it }
                .groupBy({ it.substringBefore(':').trim().lowercase() }, { it.substringAfter(':').trim() })
                .mapValues { it.value.joinToString("; ") }
            val end = body.indexOf(delimiter, headersEnd + 4)
            if (end < 0) break
            // Parameters are read leniently: Ktor writes "form-data; name=file; file; filename=x", quoted or not.
            val params = headers["content-disposition"].orEmpty().split(';').map { it.trim() }.filter { '=' in it }
                .associate { it.substringBefore('=').lowercase() to it.substringAfter('=').removeSurrounding("\"").replace("\\\"", "\"") }
            if (params["name"] == "file") {
                val fileName = params["filename"]?.ifBlank { null } ?: "file"
                val type = headers["content-type"]?.substringBefore(';')?.trim()?.lowercase()
                    ?: URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
                return Part(fileName, type, body.copyOfRange(headersEnd + 4, end))
            }
            at = end + 2
        }
        throw invalid("A part named file is required.")
    }

    private companion object {
        const val ADMIN = "ADMIN"
        val ROLES = setOf("ADMIN", "EDITOR")
        val PRIORITIES = listOf("LOW", "MEDIUM", "HIGH")
        val UNITS = setOf("DAYS", "WEEKS", "MONTHS", "YEARS")
        val SCHEDULES = setOf("FIXED", "FLOATING")
        val ITEM_FIELDS = listOf("title", "description", "due", "priority", "assignee", "orderingKey", "repeat")
        val PATCH_KEYS = setOf("title", "description", "dueDate", "dueTime", "priority", "assigneeId", "orderingKey", "repeat")
        val SUBITEM_FIELDS = listOf("title", "done", "orderingKey")
        val AVATAR_TYPES = setOf("image/png", "image/jpeg", "image/webp", "image/gif")
        val ATTACHMENT_TYPES = listOf(
            "image/", "text/", "application/pdf", "application/msword", "application/vnd.", "application/rtf", "application/zip",
        )
        const val MAX_AVATAR_BYTES = 5 * 1024 * 1024
        const val MAX_ATTACHMENT_BYTES = 20 * 1024 * 1024
        const val MAX_ATTACHMENTS = 5
        const val ARCHIVE_PAGE_SIZE = 20
        const val INVITE_DAYS = 7L
        val NO_CONTENT = Reply(204, ByteArray(0), null)
    }
}

/** Starts the stand-in on the port given as the first argument, or by -Dstubs.port (default 8080). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("stubs.port")?.toInt() ?: 8080
    val server = StubServer(port).start()
    println("[stub server] listening on ${server.baseUrl}")
    Thread.currentThread().join()
}

/** An error answered as the `{code, message}` envelope the app reads. */
private class ApiException(val status: Int, val code: String, message: String) : RuntimeException(message)

private class Reply(val status: Int, val body: ByteArray, val type: String?)

private class Part(val fileName: String, val type: String, val bytes: ByteArray)

private class Call(ex: HttpExchange) {
    private val headers = ex.requestHeaders
    val method: String = ex.requestMethod
    val path = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
    }
    val bytes: ByteArray = ex.requestBody.readBytes()

    fun header(name: String): String? = headers.getFirst(name)

    /** The body as a JSON object; an empty body (sent with a JSON Content-Type all the same) reads as `{}`. */
    fun json(): JsonObject = if (bytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(bytes.decodeToString()).jsonObject

    /** The client's time of an edit, from `Cynoro-Changed-At`; the server's time without it. */
    fun changedAt(): Instant = header("Cynoro-Changed-At")?.let(Instant::parse) ?: now()
}

private class User(val id: String, val email: String, val displayName: String, val salt: String, val passwordHash: String) {
    var verified = false
    var avatar: ByteArray? = null
    var avatarType = ""
    var avatarVersion: Long? = null
    var avatarUploads = 0L
    var urgencyBalance = 50
    var urgencyLookAheadDays = 14
}

private class Membership(val id: String, var role: String, var orderingKey: String)

private class TaskList(val id: String, var name: String, var emojiIcon: String, var updatedAt: Instant) {
    /** Memberships by user id. */
    val members = LinkedHashMap<String, Membership>()
}

private class Invite(val id: String, val listId: String, val email: String, val role: String, val inviterId: String, val expiresAt: Instant)

private class Repeat(val seriesId: String, val intervalCount: Int, val intervalUnit: String, val schedule: String, val revealLeadDays: Int)

private class Item(val id: String, val listId: String, var title: String, val createdAt: Instant) {
    var description: String? = null
    var dueDate: LocalDate? = null
    var dueTime: String? = null
    var priority: String? = null
    var orderingKey = ""
    var assigneeId: String? = null
    var repeat: Repeat? = null
    var revealDate: LocalDate? = null
    var archivedAt: Instant? = null
    var updatedAt = createdAt

    /** When each field was last changed, by the client's clock. */
    val stamps = HashMap<String, Instant>()
    val subitems = LinkedHashMap<String, Subitem>()
    val attachments = LinkedHashMap<String, Attachment>()
}

private class Subitem(val id: String, val todoItemId: String, var title: String, var orderingKey: String, val createdAt: Instant) {
    var done = false
    var updatedAt = createdAt
    val stamps = HashMap<String, Instant>()
}

private class Attachment(
    val id: String,
    val todoItemId: String,
    val fileName: String,
    val contentType: String,
    val bytes: ByteArray,
    val createdAt: Instant,
)

/** Last writer wins: claims [field] for a change made at [at], unless a later change holds it. */
private fun HashMap<String, Instant>.claim(field: String, at: Instant): Boolean {
    if (this[field]?.isAfter(at) == true) return false
    this[field] = at
    return true
}

private const val KEY_DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz"

/** An ordering key that sorts (as a string) after [last], in the app's key alphabet. */
private fun keyAfter(last: String?): String {
    if (last.isNullOrEmpty()) return "a0"
    val digit = KEY_DIGITS.indexOf(last.last())
    return if (digit in 0 until KEY_DIGITS.lastIndex) last.dropLast(1) + KEY_DIGITS[digit + 1] else last + "i"
}

private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

private fun uuid() = UUID.randomUUID().toString()

private fun randomToken(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { StubRandom.nextBytes(it) })

private val StubRandom = SecureRandom()

private fun hash(salt: String, password: String): String =
    MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

private fun invalid(message: String) = ApiException(400, "VALIDATION_FAILED", message)

private fun String.oneOf(allowed: Collection<String>, name: String) {
    if (this !in allowed) throw invalid("$name is one of $allowed.")
}

/** A string value, or null when the key is absent or null. */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

private fun JsonObject.need(key: String): String = str(key) ?: throw invalid("$key is required.")

private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

private fun json(value: Any, status: Int = 200) =
    Reply(status, js(value).toString().toByteArray(), "application/json; charset=utf-8")

private fun html(status: Int, text: String) =
    Reply(status, "<!DOCTYPE html><html><body><p>$text</p></body></html>".toByteArray(), "text/html; charset=utf-8")

private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to js(v) })

private fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString()) // Instant, LocalDate: ISO-8601
}
