package com.telvavo.apparellat

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * Subclass of the ZXing capture activity.
 */
class ScannerActivity: CaptureActivity() {
}
