/*
 * Checks the overdue-day count for a loan, given its start date, a count of payments and the
 * current moment, with holidays served by the stub started before each test. Results are cached in
 * DiasAtrasoCache under the start date and that count. That is why the cache is cleared before the
 * same key is asked about again at a later moment.
 */
package com.example.trancredit

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiasAtrasoTest {
    /**
     * Parses with hour and minute so each check happens at a set time of day, read in the default
     * locale.
     */
    private fun dia(fecha: String) = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(fecha)!!

    @Before
    fun feriadosDelStandIn() {
        TestStub.start()
    }

    @Test
    fun weekendsAndHolidaysAreNotOverdue() = runBlocking {
        // Seeded loan 1: from Tuesday 01/12/2026, 8 payments; 05-06 and 12-13 are weekends, 08/12 a holiday.
        assertEquals(0, calcularDiasAtraso("01/12/2026", 8, dia("13/12/2026 18:00")))
        DiasAtrasoCache.clear()
        assertEquals(1, calcularDiasAtraso("01/12/2026", 8, dia("14/12/2026 18:00")))
        assertEquals(1, DiasAtrasoCache.get("01/12/2026", 8))
        // The same moment with a count of 20 gives no delay, so the count moves the due point.
        assertEquals(0, calcularDiasAtraso("01/12/2026", 20, dia("14/12/2026 18:00")))
        // An unreadable start date yields 0 rather than an error.
        assertEquals(0, calcularDiasAtraso("sin fecha", 0, dia("14/12/2026 18:00")))
    }
}
