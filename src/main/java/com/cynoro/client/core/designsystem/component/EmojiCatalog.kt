package com.cynoro.client.core.designsystem.component

/**
 * 이모지 선택기에서 쓰는 카테고리별 이모지 목록.
 */
object EmojiCatalog {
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
     * This value appears in the Symbols category.
     */
    const val DEFAULT = "📋"

    /**
     * The list is rebuilt on every read, and an emoji listed in two categories appears twice.
     */
    val all: List<String> get() = categories.flatMap { it.emojis }

    // 공백으로 나눈 이모지를 중복 없이 모으고, 첫 이모지를 카테고리 아이콘으로 쓴다.
    private fun category(label: String, emojis: String): EmojiCategory {
        // Emojis are split on single spaces, so a variation-selector emoji such as ✌️ stays one
        // entry, and a repeated one, like 🧑 in People, is kept once.
        val list = emojis.split(' ').filter(String::isNotBlank).distinct()
        // first() throws on an empty list, so every category needs at least one emoji.
        return EmojiCategory(label = label, icon = list.first(), emojis = list)
    }
}
