/*
 * Shows an image passed to the fragment as a Base64 string and lets the user save it to the device
 * gallery. The view setup decodes the argument into a Bitmap, loads it into an ImageView with
 * Glide, and wires a button to write that same Bitmap as a JPEG through MediaStore. A second,
 * file-based path copies an existing file into the public DCIM folder and asks the media scanner
 * to index it. On start, the fragment tells the hosting MainActivity to hide its bottom
 * navigation.
 */
package com.gallabex.muban.page2

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.gallabex.laozhaopian.MainActivity
import com.gallabex.laozhaopian.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class LianFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lian , container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "new" argument must hold Base64 image bytes. When it is absent, no image is loaded
        // and the save button gets no click listener.
        val imageBase64 = arguments?.getString("new")
        if (imageBase64 != null) {
        val bytes = Base64.decode(imageBase64, Base64.DEFAULT)
        // decodeByteArray returns null for bytes that are not a decodable image. The click handler
        // checks for that case and shows the failure toast.
        val bitmap =  BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val imageView = view.findViewById<ImageView>(R.id.yourImageView)
        Glide.with(this)
            .load(bitmap)
            .into(imageView)
        val bt = view.findViewById<Button>(R.id.yourButton3)
            bt.setOnClickListener {
                // 按钮点击事件处理逻辑
                if (bitmap != null) saveImgToLocal(requireContext(), bitmap)
                else Toast.makeText(requireContext(), "图片保存到相册失败", Toast.LENGTH_SHORT).show()
            }
    }
}

    /**
     * Saves through a MediaStore insert instead of a file path. If insert returns no Uri, or no
     * stream opens for it, the else branch shows the "cannot open output stream" toast.
     */
    private fun saveImgToLocal(context: Context, bitmap: Bitmap) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Image_${System.currentTimeMillis()}")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

        val uri: Uri? = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val outputStream = uri?.let { context.contentResolver.openOutputStream(it) }
        if (outputStream != null) {
            // JPEG at quality 90, which matches the image/jpeg MIME type set on the row above.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            outputStream.flush()
            outputStream.close()
            Toast.makeText(context, "图片保存到相册成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "无法打开输出流", Toast.LENGTH_SHORT).show()
        }
    }




    /**
     * Builds the destination from the current millisecond time, so each call writes a new DCIM
     * file named content_<millis>.png. It shows a success or failure toast depending on copyFile's
     * result.
     */
    @Throws(IOException::class)
    private fun saveToAlbum(context: Context, srcPath: String) {
        val pictureDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val dstFile = File(pictureDirectory.absolutePath, "content_${System.currentTimeMillis()}.png")
        val dstPath = dstFile.absolutePath

        // 复制文件
        val success = copyFile(srcPath, dstPath)
        if (success) {
            // 扫描文件使其显示在相册中
            val contentUri = Uri.parse("file://${dstFile.absolutePath}")
            // This scan broadcast is what makes the copied file appear in gallery apps.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri))

            Toast.makeText(context, "图片保存到相册成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "图片保存到相册失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns false when the source file does not exist or when any exception is thrown while
     * copying. Both streams are closed in finally either way.
     */
    @Throws(IOException::class)
    fun copyFile(srcPath: String, destPath: String): Boolean {
        val srcFile = File(srcPath)
        val dstFile = File(destPath)

        if (!srcFile.exists()) {
            return false
        }

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            inputStream = FileInputStream(srcFile)
            outputStream = FileOutputStream(dstFile)

            val buffer = ByteArray(1024)
            var bytesRead: Int
            // read returns -1 at end of file, which ends the loop. For example, a 2500-byte file
            // is written in chunks of 1024, 1024 and 452 bytes.
            while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                outputStream.write(buffer, 0, bytesRead)
            }

            return true
        } catch (e: Exception) {
            return false
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }


    /**
     * The cast requires the host activity to be MainActivity; any other host throws
     * ClassCastException here.
     */
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")

        (activity as MainActivity).hideBottomNavigationView()
    }


}
