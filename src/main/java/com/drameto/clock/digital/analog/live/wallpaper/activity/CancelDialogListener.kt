/*
 * Cancels the dialog whose button was clicked, whichever button it was; a null dialog throws at
 * the !! operator.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.content.DialogInterface

internal object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
