/*
 * Shows the bitmap in UserController.tmpPhoto and, when saved, replaces that shared bitmap with a
 * centred square crop. Nothing is passed back in the result intent: RESULT_OK or RESULT_CANCELED
 * is the only signal.
 */
package com.telvavo.apparellat

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView

/**
 * Shows the picture in UserController.tmpPhoto; saving leaves its largest centred square there.
 */
class CropActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
        title = getString(R.string.crop_photo)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<ImageView>(R.id.photoImageView).setImageBitmap(UserController.tmpPhoto)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_save -> {
                // With no photo the crop is skipped, but RESULT_OK is still returned.
                UserController.tmpPhoto?.let {
                    val size = Math.min(it.width, it.height)
                    // For 800×600, size is 600, x starts at (800−600)/2 = 100 and y at 0, so
                    // columns 100–699 are kept. For 801 wide, integer division still gives 100 and
                    // the extra column is dropped on the right.
                    UserController.tmpPhoto = Bitmap.createBitmap(it, (it.width - size) / 2, (it.height - size) / 2, size, size)
                }
                setResult(RESULT_OK)
                finish()
                true
            }
            android.R.id.home -> {
                setResult(RESULT_CANCELED)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
