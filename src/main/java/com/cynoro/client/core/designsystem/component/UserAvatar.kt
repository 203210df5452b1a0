package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Small circular user avatar. Renders a real profile photo when one is available and
 * decodable, otherwise falls back to a colored initials disc so the UI never has an
 * empty slot.
 *
 * Always pass the entity's [avatarVersion]; a null version means there is no photo. The
 * bytes come from the [LocalAvatarImages] composition local; the default is "no photos",
 * so call sites drop this in without any plumbing, and providing an implementation makes
 * them show up.
 *
 * Defaults to 24.dp; callers wanting another size pass it explicitly.
 */
@Composable
fun UserAvatar(
    userId: String,
    name: String,
    avatarVersion: Long?,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    /** Image bytes are only looked up when the entity has an avatar version. */
    val bytes = avatarVersion?.let { LocalAvatarImages.current.bytes(userId, it) }

    /** Decoding to a bitmap is cheap for an avatar but still real work; only redo it when
     *  the underlying bytes actually change. Undecodable bytes fall back to initials. */
    val image = remember(bytes) {
        // runCatching turns any decode failure into null, so corrupt or unsupported bytes render
        // the initials disc instead of throwing during composition.
        bytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
    }

    // Semantics sit on the container and the Image's own description is null, so screen readers
    // announce the name once on either branch.
    val base = modifier
        .semantics { contentDescription = name }
        .size(size)
        .clip(CircleShape)

    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = base,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = base.background(avatarColor(userId)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initials(name),
                color = Color.White,
                fontSize = (size.value * INITIALS_SCALE).sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

private val AVATAR_COLORS = listOf(
    Color(0xFF1E6FB8),
    Color(0xFF2E7D5B),
    Color(0xFF8E44AD),
    Color(0xFFC0392B),
    Color(0xFFB9690B),
    Color(0xFF00838F),
    Color(0xFF5D4037),
    Color(0xFF3F51B5),
)
private const val INITIALS_SCALE = 0.42f


/** First letters of the first and last words, uppercased; "?" when there are none. */
fun initials(name: String): String {
    // Filtering empties covers a blank name, where split yields one empty string.
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return "?"
    // drop(1) keeps a single-word name from yielding its letter twice: "Ada" gives "A", while "Ada
    // King Byron" gives "AB".
    return listOfNotNull(parts.firstOrNull(), parts.drop(1).lastOrNull())
        .map { it.first().uppercaseChar() }
        .joinToString("")
}

/** Deterministic color per user, stable across recompositions. */
fun avatarColor(userId: String): Color =
    AVATAR_COLORS[userId.hashCode().mod(AVATAR_COLORS.size)]

/** Supplies the avatar image bytes for a user at a given version, or null when there are none. */
interface AvatarImages {
    /**
     * Composable so implementations can load or cache bytes through remember and state, triggering
     * recomposition when they arrive.
     */
    @Composable
    fun bytes(userId: String, avatarVersion: Long): ByteArray?
}

private object NoAvatarImages : AvatarImages {
    @Composable
    override fun bytes(userId: String, avatarVersion: Long): ByteArray? = null
}

/**
 * Static local: changing the provided value recomposes the whole subtree below, acceptable since
 * the image source is expected to be set once near the root.
 */
val LocalAvatarImages: ProvidableCompositionLocal<AvatarImages> = staticCompositionLocalOf { NoAvatarImages }
