/*
 * Extension and top-level helpers for unit conversion, bitmap encoding and resizing, date parsing
 * and formatting, nullable JSON reads, random ids and loading images. Images picked from an
 * Intent, a file or a content Uri are decoded, then passed with the EXIF orientation read by
 * getOrientation to getRotatedBitmap, which turns them upright. getOrientation opens its own
 * stream on the Uri, separate from the one used for decoding. createTmpFileForPic and File.getUri
 * together give a file and a shareable Uri for a camera picture. No state is kept here besides the
 * set of Picasso targets stored in the window's root view tag.
 */
package com.telvavo.apparellat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.google.gson.Gson
import com.google.zxing.common.BitMatrix
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.UUID
import org.json.JSONObject

/**
 * Integer division by the display density truncates, so 300 px at density 2.0 gives 150 and at 1.5
 * gives 200.
 */
fun Int.toDp(): Int = (this / Resources.getSystem().displayMetrics.density).toInt()

fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * The receiver is seconds since the epoch; multiplying by 1000 gives the milliseconds Date
 * expects, and any fraction below a millisecond is dropped.
 */
fun Double.toDate(): Date {
    return Date((this * 1000).toLong())
}

/**
 * The quality fraction is scaled to the 0–100 JPEG range, so .9 becomes 90; Base64.DEFAULT wraps
 * the output with line breaks.
 */
fun Bitmap.toBase64(jpegCompressionQuality: Float = .9f): String {
    val baos = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.JPEG,  (jpegCompressionQuality * 100).toInt(), baos)
    return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
}

fun Bitmap.toByteArray(): ByteArray {
    val baos = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.PNG, 100, baos)
    return baos.toByteArray()
}

/**
 * Keeps the aspect ratio and only ever shrinks: 4000x3000 with maxSize 1000 takes the else branch
 * and becomes 1000x750, while a bitmap already within maxSize is copied at its own size. Square
 * images also take the width branch.
 */
fun Bitmap.resize(maxSize: Float): Bitmap {
    var w = width.toFloat()
    var h = height.toFloat()

    val ratio = h / w
    if (h > w) {
        if (h > maxSize) {
            h = maxSize
            w = h / ratio
        }
    } else {
        if (w > maxSize) {
            w = maxSize
            h = w * ratio
        }
    }
    return Bitmap.createScaledBitmap(this, w.toInt(), h.toInt(), false)
}

/**
 * Keeps a registration step's user in its saved state. The Bitmap stays out of the JSON; on a
 * rotation it waits in the shared slot for the screen made anew, which takes both back in onCreate.
 */
fun Activity.saveUser(outState: Bundle, user: User?) {
    val photo = user?.photo
    user?.photo = null
    outState.putString("user", Gson().toJson(user))
    // The photo is put back after serializing, so the caller's user still holds its Bitmap.
    user?.photo = photo
    if (isChangingConfigurations) UserController.tmpPhoto = photo
}

/**
 * Loads the receiver through Picasso and hands the callback the decoded Bitmap, or null if loading
 * fails.
 */
fun String.getBitmap(activity: Activity, callback: SimpleCallback) {
    var view = activity.window.decorView.rootView
    // The targets of the loads still running are kept in the view's tag so that Picasso's weak
    // references to them are not collected
    @Suppress("UNCHECKED_CAST")
    val targets = view.tag as? MutableSet<Target> ?: mutableSetOf<Target>().also { view.tag = it }
    val picassoTarget = object: Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // Removing it drops the only strong reference to the target once Picasso has
            // delivered its result.
            targets.remove(this)
            callback.onFinish(bitmap)
        }
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            targets.remove(this)
            callback.onFinish(null)
        }
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }
    targets.add(picassoTarget)

    Picasso.get().load(this).into(picassoTarget)
}

fun String.dateFromWebService(onlyDay: Boolean = true): Date? {
    // With onlyDay true, a string that also carries a time still parses, since parse reads only as
    // much of the text as the pattern needs; the time part is then ignored.
    val dateFormat = SimpleDateFormat(if (onlyDay) "yyyy-MM-dd" else "yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return try {
        val date = dateFormat.parse(this)
        println(date)
        date
    } catch (e: ParseException) {
        e.printStackTrace()
        null
    }
}

fun Date.isToday(): Boolean {
    val today = Calendar.getInstance()
    val calendarDate = Calendar.getInstance()
    calendarDate.time = this
    // Both calendars use the default time zone, so "today" means the device's local day.
    return today.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)
}

fun Date.isYesterday(): Boolean {
    val yesterday = Calendar.getInstance()
    // Calendar.add carries across the year, so on the first day of a year this compares against
    // the last day of the previous one.
    yesterday.add(Calendar.DAY_OF_YEAR, -1)
    val calendarDate = Calendar.getInstance()
    calendarDate.time = this
    return yesterday.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)
}

/**
 * Today and yesterday give only the time inside the localized today_at or yesterday_at text; any
 * other day gives the full date and time.
 */
fun Date.toReadableString(context: Context): String {
    return if (this.isToday()) {
        String.format(context.getString(R.string.today_at), SimpleDateFormat("HH:mm", Locale.getDefault()).format(this))
    } else if (this.isYesterday()) {
        String.format(context.getString(R.string.yesterday_at), SimpleDateFormat("HH:mm", Locale.getDefault()).format(this))
    } else {
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(this)
    }
}

fun Date.webServiceString(): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(this)
}

fun Date.toString(onlyDay: Boolean): String {
    return SimpleDateFormat(if (onlyDay) "dd/MM/yyyy" else "dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(this)
}

/**
 * Checking isNull first makes a JSON null return null; optString alone would return it as text.
 */
fun JSONObject.optStringOrNull(key: String): String? {
    return if (!has(key) || isNull(key)) null else optString(key, null)
}

/**
 * A key that is present but not a number yields 0 from the optInt fallback rather than null.
 */
fun JSONObject.optIntOrNull(key: String): Int? {
    return if (!has(key) || isNull(key)) null else optInt(key, 0)
}

fun JSONObject.optDoubleOrNull(key: String): Double? {
    return if (!has(key) || isNull(key)) null else optDouble(key, 0.0)
}

fun Date.tomorrow(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.DAY_OF_YEAR, 1)
    return calendar.time
}

/**
 * Calendar clamps the day when the next month is shorter, so day 31 followed by a 30-day month
 * lands on day 30.
 */
fun Date.nextMonth(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.MONTH, 1)
    return calendar.time
}

fun Date.nextTest(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.SECOND, 10)
    return calendar.time
}

/**
 * 32 random characters plus the 32 upper-case hex digits of a UUID without dashes make 64, so
 * substring keeps the whole string.
 */
fun uniqueId(): String {
    var id = randomString(32)
    id += UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.getDefault())
    id = id.substring(0, 64)
    return id
}

/**
 * Each character is drawn uniformly from the 36 upper-case letters and digits.
 */
fun randomString(length: Int): String {
    val possibleChars = listOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
    val s = StringBuilder()
    val random = Random()
    for (i in 0 until length) {
        s.append(possibleChars[random.nextInt(possibleChars.size)])
    }
    return s.toString()
}

fun Boolean.toInt(): Int { return if (this) 1 else 0 }

/**
 * Orientation is read from the content Uri before the MediaStore query, then applied to the bitmap
 * decoded from the file path. No Uri, no cursor or no path all give null.
 */
fun getPathFromCameraData(data: Intent?, context: Context): Bitmap? {
    val selectedImage = data?.data
    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
    if (selectedImage != null) {
        val orientation = getOrientation(selectedImage, context)
        val cursor = context.contentResolver.query(selectedImage, filePathColumn, null, null, null)
        if (cursor != null) {
            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            // An empty cursor, or one without the path column, gives no path.
            val picturePath = if (cursor.moveToFirst() && columnIndex >= 0) cursor.getString(columnIndex) else null
            cursor.close()
            return picturePath?.let {
                getRotatedBitmap(BitmapFactory.decodeFile(it), orientation)
            }
        }
    }
    return null
}

@Throws(IOException::class)
fun getBitmapFromUri(context: Context, data: Intent?): Bitmap? {
    val selectedImage = data?.data
    val bitmap: Bitmap?
    if (selectedImage != null) {
        val orientation = getOrientation(selectedImage, context)
        // openFileDescriptor throws when the Uri cannot be opened, which is why the function
        // declares IOException.
        val parcelFileDescriptor = context.contentResolver.openFileDescriptor(selectedImage, "r")
        if (parcelFileDescriptor != null) {
            val fileDescriptor = parcelFileDescriptor.fileDescriptor
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            parcelFileDescriptor.close()
        } else {
            return null
        }
        return getRotatedBitmap(bitmap, orientation)
    }
    return null
}

@Throws(IOException::class)
fun createTmpFileForPic(context: Context): File {
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(Date())
    val imageFileName = "JPEG_$timeStamp"
    val storageDir: File? = context.getExternalFilesDir("")
    return File.createTempFile(imageFileName, ".jpg", storageDir)
}

fun File.getUri(context: Context): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // On API 24 and above a content Uri from FileProvider replaces the file Uri; the authority
        // string must match the provider's declared authority or getUriForFile fails.
        FileProvider.getUriForFile(context, "com.telvavo.apparellat.provider", this)
    } else {
        Uri.fromFile(this)
    }
}

/**
 * Decodes the content at this Uri and rotates it upright. A missing stream or an IOException shows
 * a toast and returns null, and the stream is closed in every case.
 */
fun Uri.getRotatedPhoto(context: Context): Bitmap? {
    var bitmap: Bitmap? = null
    var stream: InputStream? = null
    try {
        stream = context.contentResolver.openInputStream(this)
        if (stream != null) {
            val b = BitmapFactory.decodeStream(stream)
            if (b != null) {
                bitmap = getRotatedBitmap(b, getOrientation(this, context))
            }
        } else {
            Toast.makeText(context, "An error has occurred...", Toast.LENGTH_LONG).show()
        }
    } catch (e: IOException) {
        Toast.makeText(context, "An error has occurred...", Toast.LENGTH_LONG).show()
    } finally {
        try {
            stream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return bitmap
}

/**
 * Builds the matrix that undoes the EXIF orientation; flips are a rotation followed by a
 * horizontal mirror. The input bitmap is recycled whenever a new one is made, so callers must use
 * only the returned bitmap.
 */
private fun getRotatedBitmap(bitmap: Bitmap?, orientation: Int): Bitmap? {
    if (bitmap != null) {
        val m = Matrix()

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                m.setRotate(180f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.setRotate(90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.setRotate(-90f)
                m.postScale(-1f, 1f)
            }
            else -> m.setScale(1f, 1f)
        }
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        // createBitmap can hand back the same object for an identity matrix, and recycling it then
        // would destroy the result.
        if (rotatedBitmap != bitmap) {
            bitmap.recycle()
        }

        return rotatedBitmap
    }
    return null
}

private fun getOrientation(uri: Uri, context: Context): Int {
    var stream: InputStream? = null
    // An undefined orientation is treated like normal by getRotatedBitmap.
    var orientation = ExifInterface.ORIENTATION_UNDEFINED
    try {
        stream = context.contentResolver.openInputStream(uri)
        if (stream != null) {
            // A missing tag reads as ORIENTATION_NORMAL, while a failed read leaves
            // ORIENTATION_UNDEFINED; both fall to the identity branch in getRotatedBitmap.
            orientation = ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    } catch (e: IOException) {
        // orientation stays unknown
    } finally {
        try {
            stream?.close()
        } catch (e: IOException) {
        }
    }
    return orientation
}

/**
 * Each set bit becomes a black pixel and each clear bit a white one; RGB_565 has no alpha, which
 * these two colours do not need.
 */
fun BitMatrix.toBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565)
    for (x in 0 until this.width) {
        for (y in 0 until this.height) {
            bitmap.setPixel(x, y, if (this[x, y]) Color.BLACK else Color.WHITE)
        }
    }
    return bitmap
}
