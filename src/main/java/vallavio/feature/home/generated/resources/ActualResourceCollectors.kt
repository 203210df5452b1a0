/*
 * Holds five lookup tables attached to Res, one each for drawables, strings, string arrays, plural
 * strings and fonts, each keyed by a String. Every table is built empty on first read and then
 * cached, so all later readers share the same mutable map and see entries any caller has put into
 * it.
 */
package vallavio.feature.home.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@ExperimentalResourceApi
@InternalResourceApi
internal val Res.allDrawableResources: MutableMap<String, DrawableResource> by lazy {
        // The default lazy is synchronized, so concurrent first reads still create only one map.
        mutableMapOf<String, DrawableResource>(
        )
}

@ExperimentalResourceApi
@InternalResourceApi
internal val Res.allStringResources: MutableMap<String, StringResource> by lazy {
        mutableMapOf<String, StringResource>(
        )
}

@ExperimentalResourceApi
@InternalResourceApi
internal val Res.allStringArrayResources: MutableMap<String, StringArrayResource> by lazy {
        mutableMapOf<String, StringArrayResource>(
        )
}

@ExperimentalResourceApi
@InternalResourceApi
internal val Res.allPluralStringResources: MutableMap<String, PluralStringResource> by lazy {
        mutableMapOf<String, PluralStringResource>(
        )
}

@ExperimentalResourceApi
@InternalResourceApi
internal val Res.allFontResources: MutableMap<String, FontResource> by lazy {
        mutableMapOf<String, FontResource>(
        )
}
