/*
 * Res locates the auth feature's resources. readBytes suspends while it loads a file's bytes, and
 * getUri returns the file's location as a string, both under one shared directory prefix.
 */
package vallavio.feature.auth.generated.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/vallavio.feature.auth.generated.resources/" + path)

    @Throws(URISyntaxException::class)
    public fun getUri(path: String): String =
        getResourceUri("composeResources/vallavio.feature.auth.generated.resources/" + path)

    /**
     * drawable, font, string, array and plurals declare no members in this code and act only as
     * named scopes on Res.
     */
    public object drawable

    public object font

    public object string

    public object `array`

    public object plurals
}
