/*
 * Attaches to Res five tables mapping String keys to drawables, strings, string arrays, plural
 * strings and fonts. None holds an entry at first; each is built on its first read and cached, so
 * every later access returns the same mutable map and shares whatever entries callers have added.
 */
package vallavio.feature.lists.generated.resources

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
        // Like the other four tables, this lazy block runs once under a lock, so concurrent first
        // reads still share one map.
        mutableMapOf<String, FontResource>(
        )
}
