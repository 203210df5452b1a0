package com.cynoro.client

import com.cynoro.stubs.TestServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

/** An account acting on the stand-in server over plain HTTP, as another person's (or device's) app would. */
class OtherUser(name: String = "Other") {
    /**
     * The random UUID keeps each account's email unique across tests on the same server.
     */
    val email = "${name.lowercase()}-${UUID.randomUUID()}@example.com"
    private val http = HttpClient.newHttpClient()
    private lateinit var token: String

    init {
        // No token yet: registering and verifying go out without an Authorization header.
        call("POST", "auth/register", """{"email":"$email","password":"$PASSWORD","displayName":"$name"}""")
        // The link is a full URL; call takes only the path after the base URL. !! throws when the
        // server holds no link for this email.
        call("GET", TestServer.server.verificationLink(email)!!.substringAfter(TestServer.server.baseUrl + "/"))
        // Set last. Every later call sends it as a bearer token.
        token = field(call("POST", "auth/login", """{"email":"$email","password":"$PASSWORD"}"""), "accessToken")
    }

    /** Sends [body] (JSON) to [path] as this user; returns the answer's body, failing on an error status. */
    fun call(method: String, path: String, body: String? = null): String {
        val request = HttpRequest.newBuilder(URI("${TestServer.server.baseUrl}/$path"))
            .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
            .apply { if (::token.isInitialized) header("Authorization", "Bearer $token") }
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any 4xx or 5xx throws IllegalStateException naming method, path, status and body.
        check(response.statusCode() < 400) { "$method $path: ${response.statusCode()} ${response.body()}" }
        return response.body()
    }

    /** Creates a list; returns its id. */
    fun createList(name: String): String = field(call("POST", "lists", """{"name":"$name","emojiIcon":"📋"}"""), "id")

    fun invite(listId: String, email: String, role: String = "EDITOR") {
        call("POST", "lists/$listId/invites", """{"email":"$email","role":"$role"}""")
    }

    /** Accepts every pending invitation of this user. */
    fun acceptInvites() = Json.parseToJsonElement(call("GET", "me/invites")).jsonArray.forEach {
        // Accepted one by one: a failed accept throws and leaves the rest pending.
        call("POST", "me/invites/${it.jsonObject.getValue("id").jsonPrimitive.content}/accept")
    }

    private fun field(json: String, name: String) = Json.parseToJsonElement(json).jsonObject.getValue(name).jsonPrimitive.content
}
