/*
 * A dialog button handler whose click does nothing; the dialog and the button index are both
 * ignored.
 */
package com.drameto.clock.digital.analog.live.wallpaper.activity

import android.content.DialogInterface

internal object SecondNeedleUnsetCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
