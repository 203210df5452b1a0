/*
 * Exposes one lookup table per resource kind (drawables, strings, string arrays, plurals and
 * fonts) as extension properties on this module's Res, each keyed by a String resource name.
 */
package vallavio.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each map is built on first read by lazy and reused after that. Nothing here puts entries in, so
 * every lookup returns null.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>() }

public val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }

public val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf<String, FontResource>() }
