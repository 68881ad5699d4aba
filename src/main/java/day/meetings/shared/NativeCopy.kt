package day.meetings.shared

import java.util.Locale

object NativeCopy {

    fun isRightToLeft(locale: String? = null): Boolean {
        val tag = (locale ?: Locale.getDefault().toLanguageTag())
            .replace('_', '-').substringBefore("-").lowercase()
        return tag in listOf("ar", "he", "fa", "ur")
    }

    fun text(source: String, locale: String? = null): String {
        val requested = (locale ?: Locale.getDefault().toLanguageTag()).replace('_', '-')
        // An exact case-insensitive match beats every derived base.
        var index = locales.indexOfFirst { it.equals(requested, true) }
        val bestBaseForLanguage = when {
            // Chinese: full tags are script-specific. Script names beat territories,
            // so zh-Hant-TW and zh-Hant-HK both resolve to Traditional script.
            requested.startsWith("zh", true) -> when {
                requested.contains("Hans", true) -> "zh-Hans"
                requested.contains("Hant", true) ||
                    requested.contains("TW", true) ||
                    requested.contains("HK", true) ||
                    requested.contains("MO", true) -> "zh-Hant"
                else -> "zh-Hans"
            }
            // Serbian uses language + script; Cyrillic is the default, Latin only
            // with an explicit Latn subtag.
            requested.substringBefore("-").equals("sr", true) -> when {
                requested.contains("Latn", true) -> "sr-Latn"
                else -> "sr-Cyrl"
            }
            // Portuguese: the listed territory subtags select European Portuguese,
            // every other tag falls back to Brazilian Portuguese.
            requested.substringBefore("-").equals("pt", true) -> {
                // The language subtag is dropped first, so bare "pt" is never counted as Portugal:
                // "pt-AO" gives pt-PT, "pt" gives pt-BR.
                val subtags = requested.split("-").drop(1).map { it.lowercase() }
                val isPortugal = subtags.any { it in listOf("pt", "ao", "mz", "cv", "gw", "st", "tl") }
                if (isPortugal) "pt-PT" else "pt-BR"
            }
            else -> requested.substringBefore("-")
        }
        if (index < 0) index = locales.indexOfFirst { it.equals(bestBaseForLanguage, true) }
        // Last attempt: a listed tag that contains a hyphen and is followed by "-" at the start of
        // the request, so a listed "xx-YY" serves "xx-YY-extra". Bare language tags are excluded.
        if (index < 0) index = locales.indexOfFirst { locale -> requested.startsWith("$locale-", true) && locale.contains("-") }
        // Nothing matched, so the first entry of locales is used.
        if (index < 0) index = 0
        // An unknown source, or a null entry, comes back untranslated.
        return rows[source]?.get(index) ?: source
    }
}
