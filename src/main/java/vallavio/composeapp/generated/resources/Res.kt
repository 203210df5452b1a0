/*
 * Res reads this module's bundled resource files. Both functions prepend the same fixed directory
 * to a relative path, and the nested objects have no members.
 */
package vallavio.composeapp.generated.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
    /**
     * The path is joined with no separator check. For example, "files/a.txt" becomes
     * composeResources/vallavio.composeapp.generated.resources/files/a.txt, and a leading slash
     * would produce a double slash.
     */
    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/vallavio.composeapp.generated.resources/" + path)

    @Throws(URISyntaxException::class)
    public fun getUri(path: String): String =
        getResourceUri("composeResources/vallavio.composeapp.generated.resources/" + path)

    public object drawable

    public object font

    public object string

    public object `array`

    public object plurals
}
