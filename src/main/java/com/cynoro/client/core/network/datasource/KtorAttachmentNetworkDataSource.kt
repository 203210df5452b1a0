package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.AttachmentResponseBody
import com.cynoro.client.core.network.error.bodyOrThrow
import com.cynoro.client.core.network.error.safeCall
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentDisposition
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

class KtorAttachmentNetworkDataSource(
    private val client: HttpClient,
) : AttachmentNetworkDataSource {
    override suspend fun uploadAttachment(
        listId: String,
        todoItemId: String,
        fileName: String,
        contentType: String?,
        content: ByteArray,
    ): AttachmentResponseBody {
        val response = client.safeCall {
            // These headers belong to the file part only: the disposition carries fileName, and a
            // null contentType leaves the part without a Content-Type.
            val fileHeaders = Headers.build {
                append(
                    HttpHeaders.ContentDisposition,
                    ContentDisposition.File.withParameter(ContentDisposition.Parameters.FileName, fileName).toString(),
                )
                contentType?.let { append(HttpHeaders.ContentType, it) }
            }
            post(path(listId, todoItemId)) {
                // The multipart body supplies its own Content-Type including the boundary.
                headers.remove(HttpHeaders.ContentType)
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            // The bytes are sent under the form key "file".
                            append(key = "file", value = content, headers = fileHeaders)
                        },
                    ),
                )
            }
        }
        return response.bodyOrThrow()
    }

    override suspend fun downloadContent(
        listId: String,
        todoItemId: String,
        attachmentId: String,
    ): ByteArray {
        val response = client.safeCall {
            get("${path(listId, todoItemId)}/$attachmentId/content")
        }
        return response.bodyOrThrow()
    }

    override suspend fun deleteAttachment(listId: String, todoItemId: String, attachmentId: String) {
        // The response is passed to bodyOrThrow with Unit as the type, so nothing is returned but
        // the response takes the same path as the other calls.
        client.safeCall {
            delete("${path(listId, todoItemId)}/$attachmentId")
        }.bodyOrThrow<Unit>()
    }

    /**
     * The ids are inserted exactly as given, with no encoding applied here.
     */
    private fun path(listId: String, todoItemId: String): String =
        "/lists/$listId/todo-items/$todoItemId/attachments"
}
