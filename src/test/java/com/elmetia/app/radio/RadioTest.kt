package com.elmetia.app.radio

import org.junit.Assert.assertEquals
import org.junit.Test

class RadioTest {
    @Test
    fun theSleepCountdownShowsHoursOnlyFromOneHourAndRoundsUp() {
        assertEquals("٠٠:٠١", RadioSleep.format(1))
        assertEquals("٥٩:٥٩", RadioSleep.format(3_599_000))
        assertEquals("١:٠٠:٠٠", RadioSleep.format(3_600_000))
        assertEquals("٠٠:٠٠", RadioSleep.format(-5))
    }
}
