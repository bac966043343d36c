/*
 * Defines a barcode capture screen that inherits all scanning behavior unchanged from
 * CaptureActivity.
 */
package com.obmetro.app

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
