/*
 * Renders the "token" extra as a 256×256 QR code and waits for a "meetingConfirmed" local
 * broadcast, which finishes the screen with RESULT_OK. The receiver is registered in onCreate and
 * unregistered in onDestroy. Up finishes with RESULT_CANCELED instead.
 */
package com.telvavo.apparellat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Shows the meeting token as a QR code for the other user to scan; closes with RESULT_OK once the
 * meeting is confirmed.
 */
class QRActivity : BaseActivity() {

    private var meetingConfirmedBroadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr)
        title = getString(R.string.meeting_code)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a token the image stays empty, but the screen still waits for the broadcast.
        intent.getStringExtra("token")?.let {
            // Width and height are in output cells, and toBitmap maps each cell to one pixel.
            val bitMatrix = QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 256, 256)
            findViewById<ImageView>(R.id.qrImageView).setImageBitmap(bitMatrix.toBitmap())
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(meetingConfirmedBroadcastReceiver!!, IntentFilter("meetingConfirmed"))
    }

    override fun onDestroy() {
        // The null check and reset make a second pass unregister nothing.
        if (meetingConfirmedBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(meetingConfirmedBroadcastReceiver!!)
            meetingConfirmedBroadcastReceiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                setResult(RESULT_CANCELED)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
