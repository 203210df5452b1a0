/*
 * Builds the emoji picker's fixed catalogue once, when the object is first used, by splitting each
 * category's space-separated string into a list. Each category takes its first emoji as its icon,
 * and `all` flattens the categories in the order they are declared.
 */
package com.cynoro.client.core.designsystem.component

/**
 * The emoji picker's emojis, by category.
 */
object EmojiCatalog {
    /**
     * This declaration order is the category order, and it is also the order that `all` returns.
     */
    val categories: List<EmojiCategory> = listOf(
        category(
            "Smileys",
            "😀 😃 😄 😁 😆 😅 😂 🙂 😉 😊 😇 🥰 😍 🤩 😘 😋 😛 😜 🤪 🤗 🤔 🤫 😐 😏 😌 😴 🤒 🤧 🥵 🥶 🥳 😎 🤓 🧐 😕 😮 😲 🥺 😢 😭 😱 😤 😡 🤯 💩 👻 👽 🤖",
        ),
        category(
            "People",
            "👋 👌 ✌️ 🤞 👍 👎 👏 🙌 🙏 💪 🧠 👀 👶 🧒 👦 👧 🧑 👨 👩 🧓 👴 👵 👮 👷 💂 🕵️ 🧑 👸 🤴 🎅 🦸 🧙 🧚 🧛 🧜 🧝 💃 🕺 👪 👫 🗣️ 👤 👥",
        ),
        category(
            "Animals",
            "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🐤 🦆 🦅 🦉 🐴 🦄 🐝 🐛 🦋 🐌 🐞 🐢 🐍 🦎 🐙 🦑 🦀 🐠 🐬 🐳 🦈 🐘 🦒 🦓 🐪 🐎 🐕 🐈 🐇 🐿️ 🦔",
        ),
        category(
            "Nature",
            "🌵 🎄 🌲 🌳 🌴 🌱 🌿 ☘️ 🍀 🍁 🍂 🍃 🌾 🌺 🌻 🌹 🌷 🌼 🌸 💐 🍄 🌰 🐚 🌍 🌙 ⭐ 🌟 ✨ ⚡ 🔥 🌈 ☀️ ⛅ ☁️ 🌧️ ⛈️ ❄️ ☃️ 🌊 💧",
        ),
        category(
            "Food",
            "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥥 🥝 🍅 🥑 🥦 🥬 🥒 🌶️ 🌽 🥕 🧄 🧅 🥔 🥐 🍞 🥖 🧀 🥚 🍳 🥞 🥓 🍗 🍔 🍟 🍕 🌭 🥪 🌮 🥗 🍝 🍜 🍣 🍱 🍩 🍪 🎂 🍰 🍫 🍿 ☕ 🍵 🍺 🍷 🥤 🛒",
        ),
        category(
            "Activities",
            "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏉 🎱 🏓 🏸 🏒 ⛳ 🏹 🎣 🥊 🥋 ⛸️ 🎿 🏂 🏋️ 🤸 🧘 🏄 🏊 🚴 🧗 🏆 🥇 🎯 🎮 🎲 🧩 ♟️ 🎨 🎬 🎤 🎧 🎹 🥁 🎷 🎸 🎻 🎭 🎪 🎟️ 🎉 🎁 🎈",
        ),
        category(
            "Travel",
            "🚗 🚕 🚌 🚎 🏎️ 🚓 🚑 🚒 🚚 🚜 🚲 🛵 🏍️ 🚂 🚆 🚇 🚊 ✈️ 🛫 🚀 🛸 🚁 ⛵ 🚤 🛳️ ⚓ ⛽ 🚦 🗺️ 🗽 🗼 🏰 🏯 🏟️ 🎡 🎢 🏖️ 🏝️ 🏜️ 🏔️ ⛺ 🏠 🏡 🏢 🏥 🏦 🏨 🏪 🏫 ⛪ 🏛️ 🧳",
        ),
        category(
            "Objects",
            "⌚ 📱 💻 ⌨️ 🖥️ 🖨️ 🖱️ 💾 📷 📹 📺 📻 ⏰ ⌛ 🔋 🔌 💡 🔦 🕯️ 🧯 💸 💵 💳 💎 🔧 🔨 🛠️ 🔩 ⚙️ 🧰 🧲 🔑 🗝️ 🚪 🛏️ 🛋️ 🚿 🛁 🧹 🧺 🧻 🧼 🧽 🧴 💊 💉 🩺 🧸 👕 👖 👗 👟 👜 🎒 👓 ☂️ 💄 📦 ✉️ 📬 📋 📝 📁 📅 📌 📎 ✂️ 📚 📖 🔖 🖊️ ✏️ 🔍 🔒",
        ),
        category(
            "Symbols",
            "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 💯 ✅ ☑️ ✔️ ❌ ❗ ❓ ⚠️ 🚫 ♻️ ⭕ 🔴 🟠 🟡 🟢 🔵 🟣 ⚫ ⚪ 🟥 🟧 🟨 🟩 🟦 🟪 ⬛ ⬜ 🔶 🔷 💠 🔔 📣 💬 💭 🏁 🚩 🎌 ☮️ ☯️ ♾️ 💲 🆕 🆗 🆒 🔝",
        ),
    )

    /**
     * This emoji is also in the Objects list.
     */
    const val DEFAULT = "📋"

    /**
     * The getter builds a new list on every access, and it does not remove emojis that appear in
     * more than one category.
     */
    val all: List<String> get() = categories.flatMap { it.emojis }

    // Collects the space-separated emojis without repeats and uses the first as the category's icon.
    private fun category(label: String, emojis: String): EmojiCategory {
        // Pieces are split on single spaces, and blank filtering drops empty pieces left by
        // doubled spaces. `distinct` keeps each first occurrence, so the repeated 🧑 in People
        // appears only once.
        val list = emojis.split(' ').filter(String::isNotBlank).distinct()
        // `first()` throws on an empty list, so every category string needs at least one emoji.
        return EmojiCategory(label = label, icon = list.first(), emojis = list)
    }
}
