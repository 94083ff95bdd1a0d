/*
 * A title-less dialog that shows the custom_dialogue_ad layout and exposes its open and cancel
 * buttons as yes and no once onCreate has run.
 */
package com.drameto.clock.digital.analog.live.wallpaper

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView

class CustomDialog_Ad : Dialog {

    internal var dialog: Dialog? = null
    lateinit var yes : Button
    lateinit var no : Button
    lateinit var msg: String
    internal var string: TextView? = null
    internal var rate: Button? = null
    lateinit var activity: Activity

    /**
     * Only sets activity, so reading msg afterwards throws UninitializedPropertyAccessException.
     */
    constructor(activity: Activity) : super(activity) {
        this.activity = activity
    }

    /**
     * Only sets msg, so activity stays uninitialized on this path.
     */
    constructor(a: Activity, msg: String) : super(a) {
        this.msg = msg
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window feature requests once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.custom_dialogue_ad)

        // Only assigned here, so yes and no are usable only after the dialog is created.
        yes = findViewById(R.id.open)
        no = findViewById(R.id.cancel)

    }
}
