package com.gallabex.muban.page2

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.gallabex.laozhaopian.MainActivity
import com.gallabex.laozhaopian.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LianFragmentTest {
    private fun start(image: String?): MainActivity {
        val intent = Intent().putExtra("new", image)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun pngBase64(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    @Test
    fun startShowsNewImageAndHidesBottomBar() {
        val activity = start(pngBase64())
        val imageView = activity.findViewById<ImageView>(R.id.yourImageView)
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
        assertFalse(activity.findViewById<Button>(R.id.yourButton3).performClick())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun copyFileCopiesBytesOrReportsMissingSource() {
        val src = File.createTempFile("src", ".png").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val dst = File.createTempFile("dst", ".png")
        val fragment = LianFragment()
        assertTrue(fragment.copyFile(src.path, dst.path))
        assertTrue(src.readBytes().contentEquals(dst.readBytes()))
        assertFalse(fragment.copyFile(src.path + ".missing", dst.path))
    }
}
