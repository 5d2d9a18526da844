package com.telvavo.apparellat

import android.content.Intent
import android.database.CursorIndexOutOfBoundsException
import android.graphics.Bitmap
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    /** Chat dates read as today, yesterday or a full date; the database's seconds become a date. */
    @Test
    fun datesAsTheChatsShowThem() {
        val context = RuntimeEnvironment.getApplication()
        val now = Date()
        assertEquals(context.getString(R.string.today_at).format(java.text.SimpleDateFormat("HH:mm").format(now)), now.toReadableString(context))
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
        assertEquals(context.getString(R.string.yesterday_at).format(java.text.SimpleDateFormat("HH:mm").format(yesterday)), yesterday.toReadableString(context))
        val older = Calendar.getInstance().apply { set(2020, Calendar.MARCH, 5, 9, 7) }.time
        assertEquals("05/03/2020 09:07", older.toReadableString(context))
        assertEquals(1500L, 1.5.toDate().time)
    }

    /** The web service's day strings go both ways; text that is no date gives null. */
    @Test
    fun webServiceDates() {
        val day = "1990-04-23".dateFromWebService()!!
        assertEquals("1990-04-23 00:00:00", day.webServiceString())
        assertEquals("23/04/1990", day.toString(true))
        assertNull("23/04/1990".dateFromWebService())
    }

    /** A photo's longer side is capped keeping its shape; a smaller one is left as it is. */
    @Test
    fun resizeCapsTheLongerSide() {
        val landscape = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).resize(1000f)
        assertEquals(listOf(1000, 750), listOf(landscape.width, landscape.height))
        val portrait = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).resize(200f)
        assertEquals(listOf(100, 200), listOf(portrait.width, portrait.height))
        val small = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).resize(800f)
        assertEquals(listOf(300, 200), listOf(small.width, small.height))
    }

    /** A gallery answer with no row, or without the path column, gives no picture and its cursor is closed. */
    @Test
    fun galleryAnswerWithoutPath() {
        val context = RuntimeEnvironment.getApplication()
        for ((rows, column) in listOf(false to 0, true to -1)) {
            var closed = false
            val picked = Uri.parse("content://pictures.test/$column")
            shadowOf(context.contentResolver).setCursor(picked, object : BaseCursor() {
                override fun moveToFirst() = rows
                override fun getColumnIndex(columnName: String) = column
                override fun getString(columnIndex: Int): String = throw CursorIndexOutOfBoundsException(columnIndex, 0)
                override fun close() { closed = true }
            })
            assertNull(getPathFromCameraData(Intent().setData(picked), context))
            assertTrue(closed)
        }
    }
}
