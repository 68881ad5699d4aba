/*
 * Translates a fixed set of English widget strings into eight other locales and tells whether a
 * locale's language is written right to left. text() resolves a requested or default locale tag to
 * a column index through a chain of fallbacks, then reads that column from the row keyed by the
 * English source string. Both functions read only immutable lists built once, so they keep no
 * state between calls.
 */
package day.meetings.shared

import java.util.Locale

object NativeCopy {
    // "en" comes first: text() falls back to it.
    private val locales = listOf("en", "pt-BR", "pt-PT", "zh-Hans", "zh-Hant", "sr-Cyrl", "sr-Latn", "ar", "de")

    // Each row holds a source string and its translations, in the order of locales.
    private val rows: Map<String, List<String?>> = listOf(
        listOf("All day", "Dia inteiro", "Todo o dia", "全天", "全天", "Цео дан", "Ceo dan", "طوال اليوم", "Ganztägig"),
        listOf("All calendars", "Todos os calendários", "Todos os calendários", "所有日历", "所有行事曆", "Сви календари", "Svi kalendari", "كل التقويمات", "Alle Kalender"),
        listOf("Calendar", "Calendário", "Calendário", "日历", "行事曆", "Календар", "Kalendar", "التقويم", "Kalender"),
        listOf("Calendar {number}", "Calendário {number}", "Calendário {number}", "日历 {number}", "行事曆 {number}", "Календар {number}", "Kalendar {number}", "التقويم {number}", "Kalender {number}"),
        listOf(
            "Choose a calendar and title privacy. Titles also need permission in the phone app.",
            "Escolha um calendário e a privacidade dos títulos. Os títulos também precisam de permissão no app do celular.",
            "Escolha um calendário e a privacidade dos títulos. Os títulos também precisam de autorização na aplicação do telemóvel.",
            "选择日历和标题隐私。标题还需要在手机应用中获得许可。",
            "選擇行事曆和標題隱私。標題也需要在手機 App 中取得權限。",
            "Изаберите календар и приватност наслова. Наслови захтевају и дозволу у апликацији на телефону.",
            "Izaberite kalendar i privatnost naslova. Naslovi zahtevaju i dozvolu u aplikaciji na telefonu.",
            "اختر تقويمًا وخصوصية العناوين. تحتاج العناوين أيضًا إلى إذن في تطبيق الهاتف.",
            "Wählen Sie einen Kalender und den Datenschutz für Titel. Titel benötigen außerdem eine Berechtigung in der Handy-App.",
        ),
        listOf("Choose Widget Content", "Escolher conteúdo do widget", "Escolher conteúdo do widget", "选择小组件内容", "選擇小工具內容", "Изаберите садржај виџета", "Izaberite sadržaj vidžeta", "اختر محتوى الأداة", "Widget-Inhalt auswählen"),
        listOf("Complete", "Concluir", "Concluir", "完成", "完成", "Заврши", "Završi", "إكمال", "Erledigen"),
        listOf("Edit widget to choose a calendar", "Edite o widget para escolher um calendário", "Edite o widget para selecionar um calendário", "编辑小组件以选择日历", "編輯小工具以選擇行事曆", "Измените виџет да бисте изабрали календар", "Izmenite vidžet da biste izabrali kalendar", "عدّل الأداة لاختيار تقويم", "Widget bearbeiten, um einen Kalender auszuwählen"),
        listOf("No meeting", "Nenhuma reunião", "Sem reunião", "没有会议", "沒有會議", "Нема састанка", "Nema sastanka", "لا يوجد اجتماع", "Kein Meeting"),
        listOf("No meetings today", "Nenhuma reunião hoje", "Sem reuniões hoje", "今天没有会议", "今天沒有會議", "Данас нема састанака", "Danas nema sastanaka", "لا توجد اجتماعات اليوم", "Heute keine Meetings"),
        listOf("No open tasks", "Nenhuma tarefa aberta", "Sem tarefas em aberto", "没有未完成的任务", "沒有未完成的任務", "Нема отворених задатака", "Nema otvorenih zadataka", "لا توجد مهام مفتوحة", "Keine offenen Aufgaben"),
        listOf("Open app to refresh", "Abra o app para atualizar", "Abra a aplicação para atualizar", "打开应用以刷新", "開啟 App 以重新整理", "Отворите апликацију да бисте освежили", "Otvorite aplikaciju da biste osvežili", "افتح التطبيق للتحديث", "App öffnen, um zu aktualisieren"),
        listOf("Open task", "Tarefa aberta", "Tarefa em aberto", "未完成的任务", "未完成的任務", "Отворен задатак", "Otvoren zadatak", "مهمة مفتوحة", "Offene Aufgabe"),
        listOf("Room for what matters", "Espaço para o que importa", "Espaço para o que importa", "为重要的事留出空间", "為重要的事留出空間", "Простор за оно што је важно", "Prostor za ono što je važno", "مساحة لما يهم", "Raum für das Wesentliche"),
        listOf("Saved for sync", "Salvo para sincronizar", "Guardado para sincronizar", "已保存，等待同步", "已儲存，等待同步", "Сачувано за синхронизацију", "Sačuvano za sinhronizaciju", "محفوظ للمزامنة", "Für die Synchronisierung gespeichert"),
        listOf("Show titles", "Mostrar títulos", "Mostrar títulos", "显示标题", "顯示標題", "Прикажи наслове", "Prikaži naslove", "إظهار العناوين", "Titel anzeigen"),
        listOf("Subscribed calendar", "Calendário assinado", "Calendário subscrito", "订阅的日历", "訂閱的行事曆", "Претплаћени календар", "Pretplaćeni kalendar", "تقويم مشترك", "Abonnierter Kalender"),
        listOf("Tasks", "Tarefas", "Tarefas", "任务", "任務", "Задаци", "Zadaci", "المهام", "Aufgaben"),
        listOf("Today agenda", "Agenda de hoje", "Agenda de hoje", "今日日程", "今日行程", "Данашњи распоред", "Današnji raspored", "جدول اليوم", "Heutige Agenda"),
        listOf("Upcoming meeting", "Próxima reunião", "Próxima reunião", "即将开始的会议", "即將開始的會議", "Предстојећи састанак", "Predstojeći sastanak", "اجتماع قادم", "Anstehendes Meeting"),
        listOf("Your next meeting will appear here.", "Sua próxima reunião aparecerá aqui.", "A sua próxima reunião aparecerá aqui.", "你的下一场会议将显示在这里。", "你的下一場會議將顯示在這裡。", "Ваш следећи састанак ће се појавити овде.", "Vaš sledeći sastanak će se pojaviti ovde.", "سيظهر اجتماعك التالي هنا.", "Ihr nächstes Meeting erscheint hier."),
    ).associateBy { it.first() }

    /**
     * Only the primary language subtag decides the result, so region and script are ignored; for
     * example "ar-EG" or "ar_SA" reduce to "ar" and return true, while "de-AT" returns false.
     */
    fun isRightToLeft(locale: String? = null): Boolean {
        // Underscores are turned into hyphens first so that Java-style tags such as "fa_IR" split
        // the same way as BCP 47 tags.
        val tag = (locale ?: Locale.getDefault().toLanguageTag())
            .replace('_', '-').substringBefore("-").lowercase()
        return tag in listOf("ar", "he", "fa", "ur")
    }

    /**
     * Returns the source string unchanged when it has no row or the chosen column holds null, so
     * callers can pass any text and still get something to show.
     */
    fun text(source: String, locale: String? = null): String {
        // Case is kept here because every later comparison ignores case.
        val requested = (locale ?: Locale.getDefault().toLanguageTag()).replace('_', '-')
        // The index found here is the column position in each row, because the locales list and
        // the row columns share one order.
        var index = locales.indexOfFirst { it.equals(requested, true) }
        // Computed on every call but only used when the exact match failed; for zh, sr and pt it
        // always names a listed locale, and for other languages it is the bare language subtag.
        val bestBaseForLanguage = when {
            // Chinese: full tags are script-specific. Script names beat territories,
            // so zh-Hant-TW and zh-Hant-HK both resolve to Traditional script.
            requested.startsWith("zh", true) -> when {
                // "Hans" is tested before "Hant", so a tag carrying an explicit script is decided
                // by that script, while "zh-TW" has no script subtag and falls through to the
                // territory checks and becomes "zh-Hant".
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
                // Example: "sr" and "sr-RS" give "sr-Cyrl", and "sr-Latn-RS" gives "sr-Latn".
                requested.contains("Latn", true) -> "sr-Latn"
                else -> "sr-Cyrl"
            }
            // Portuguese: the listed territory subtags select European Portuguese,
            // every other tag falls back to Brazilian Portuguese.
            requested.substringBefore("-").equals("pt", true) -> {
                // The language subtag is dropped so that the "pt" in the list below matches only a
                // territory; for example "pt-AO" yields ["ao"].
                val subtags = requested.split("-").drop(1).map { it.lowercase() }
                val isPortugal = subtags.any { it in listOf("pt", "ao", "mz", "cv", "gw", "st", "tl") }
                // Example: "pt_MZ" becomes "pt-MZ", has subtag "mz" and picks "pt-PT"; plain "pt"
                // or "pt-BR" has no listed subtag and picks "pt-BR".
                if (isPortugal) "pt-PT" else "pt-BR"
            }
            else -> requested.substringBefore("-")
        }
        // Example: "de-CH" has no exact entry, its base "de" matches and selects the German
        // column.
        if (index < 0) index = locales.indexOfFirst { it.equals(bestBaseForLanguage, true) }
        // Matches a hyphenated entry that prefixes the requested tag, such as a script tag
        // followed by further subtags.
        if (index < 0) index = locales.indexOfFirst { locale -> requested.startsWith("$locale-", true) && locale.contains("-") }
        // Any unmatched language, such as "fr-FR", falls back to column 0, the English source
        // text.
        if (index < 0) index = 0
        // With duplicate first entries, associateBy keeps the last row, so each English string
        // must appear in one row only.
        return rows[source]?.get(index) ?: source
    }
}
