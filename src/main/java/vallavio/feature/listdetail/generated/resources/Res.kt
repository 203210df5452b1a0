/*
 * Maps relative paths into this module's resource folder,
 * composeResources/vallavio.feature.listdetail.generated.resources/, both for reading raw bytes
 * and for building a URI, and groups five nested objects that declare no members.
 */
package vallavio.feature.listdetail.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@ExperimentalResourceApi
@InternalResourceApi
object Res {

   /**
    * The path is appended unchanged, so readBytes("font/b.ttf") loads
    * composeResources/vallavio.feature.listdetail.generated.resources/font/b.ttf.
    */
   @OptIn(ExperimentalResourceApi::class)
   suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/vallavio.feature.listdetail.generated.resources/$path")

   @OptIn(ExperimentalResourceApi::class)
   fun getUri(path: String): String = getResourceUri("composeResources/vallavio.feature.listdetail.generated.resources/$path")


    object string {
    }

    object font {
    }

    object drawable {
    }

    object array {
    }

    object plurals {
    }
}
