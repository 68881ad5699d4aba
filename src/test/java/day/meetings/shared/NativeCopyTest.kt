/*
 * Checks NativeCopy.text against locale tags. Regional tags fall back to the nearest row, and
 * script subtags choose between Traditional and Simplified or Cyrillic and Latin. A tag with no
 * row, such as fi-FI, and a key with no row both come back as the English text given.
 */
package day.meetings.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeCopyTest {
  @Test
  fun textPicksTheRowOfTheNearestLocaleAndDirectionFollowsTheLanguage() {
    val expected = mapOf(
      "pt-AO" to "Sem tarefas em aberto",
      "pt" to "Nenhuma tarefa aberta",
      "zh-TW" to "沒有未完成的任務",
      "zh-Hant-HK" to "沒有未完成的任務",
      "zh" to "没有未完成的任务",
      "sr" to "Нема отворених задатака",
      "sr-Latn-RS" to "Nema otvorenih zadataka",
      "de-AT" to "Keine offenen Aufgaben",
      "fi-FI" to "No open tasks",
    )
    assertEquals(expected, expected.mapValues { NativeCopy.text("No open tasks", it.key) })
    assertEquals("Not in the rows", NativeCopy.text("Not in the rows", "de"))
    // Arabic is expected right-to-left and English left-to-right.
    assertTrue(NativeCopy.isRightToLeft("ar-EG"))
    assertFalse(NativeCopy.isRightToLeft("en-US"))
  }
}
