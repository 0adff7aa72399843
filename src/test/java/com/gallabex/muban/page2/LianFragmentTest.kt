/*
 * Runs MainActivity under Robolectric with an optional base64 image in the "new" extra and checks
 * what LianFragment shows, saves and reports. Each test builds its own activity through start.
 * Saving is triggered by clicking yourButton3 and judged from toasts and from the shadow content
 * resolver's recorded inserts and output streams. copyFile is exercised directly on a bare
 * fragment that has no activity.
 */
package com.gallabex.muban.page2

import android.content.ContentValues
import android.content.Intent
import android.content.SearchRecentSuggestionsProvider
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.gallabex.laozhaopian.MainActivity
import com.gallabex.laozhaopian.R

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LianFragmentTest {
    /**
     * A null image stores a null "new" extra. setup() drives the activity to resumed, so the
     * fragment's views exist before the lookups.
     */
    private fun start(image: String?): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("new", image)).setup().get()

    /**
     * A blank 4x4 PNG, encoded with DEFAULT flags, gives a small valid image for the extra.
     */
    private fun pngBase64(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    @Test
    fun startShowsNewImageAndHidesBottomBar() {
        val activity = start(pngBase64())
        val imageView = activity.findViewById<ImageView>(R.id.yourImageView)
        // The drawable can arrive asynchronously, so this polls up to 100 times, 20 ms apart
        // (about 2 s), idling the main looper each round to run posted work.
        for (i in 1..100) {
            if (imageView.drawable != null) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNotNull(imageView.drawable)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNavigationView).visibility)
    }

    @Test
    fun withoutNewNothingShowsAndSaveDoesNothing() {
        val activity = start(null)
        assertNull(activity.findViewById<ImageView>(R.id.yourImageView).drawable)
        // performClick returns false when no click listener is set, so this proves no save handler
        // is attached without an image.
        assertFalse(activity.findViewById<Button>(R.id.yourButton3).performClick())
        assertNull(ShadowToast.getLatestToast())
        // Makes Robolectric's BitmapFactory reject undecodable data, so the invalid payload below
        // fails and the save shows the failure toast.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        start("AAAA").findViewById<Button>(R.id.yourButton3).performClick()
        assertEquals("图片保存到相册失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveWritesJpegToGallery() {
        val activity = start(pngBase64())
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // This URI is expected to be the one returned for the fragment's single insert, so the
        // written bytes land in saved.
        resolver.registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved)
        activity.findViewById<Button>(R.id.yourButton3).performClick()
        val values = resolver.insertStatements.single().contentValues
        assertTrue(values.getAsString("_display_name").startsWith("Image_"))
        assertEquals("image/jpeg", values.getAsString("mime_type"))
        val bytes = saved.toByteArray()
        // JPEG data begins with the FF D8 start marker, so byte 1 shows the PNG input was
        // re-encoded as JPEG.
        assertEquals(0xD8.toByte(), bytes[1])
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("图片保存到相册成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveWithoutStreamOnlyReportsIt() {
        val activity = start(pngBase64())
        var inserts = 0
        // First no row, then no file for it.
        ShadowContentResolver.registerProviderInternal("media", object : SearchRecentSuggestionsProvider() {
            override fun onCreate() = true
            // inserts++ > 0 tests the old count: the first call returns null, and later calls
            // return the URI, which openFile then refuses.
            override fun insert(uri: Uri, values: ContentValues?) = uri.takeIf { inserts++ > 0 }
            override fun openFile(uri: Uri, mode: String) = null
        }.apply { attachInfo(activity, ProviderInfo().apply { authority = "media" }) })
        repeat(2) { activity.findViewById<Button>(R.id.yourButton3).performClick() }
        // One toast per click; only the second click's text is checked.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("无法打开输出流", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyFileCopiesBytesOrReportsMissingSource() {
        // Byte values cycle every 256, so a misplaced or skipped chunk shows up in the content
        // comparison.
        val src = File.createTempFile("src", ".png").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val dst = File.createTempFile("dst", ".png")
        val fragment = LianFragment()
        assertTrue(fragment.copyFile(src.path, dst.path))
        assertTrue(src.readBytes().contentEquals(dst.readBytes()))
        // A missing source makes copyFile return false instead of throwing.
        assertFalse(fragment.copyFile(src.path + ".missing", dst.path))
    }
}
