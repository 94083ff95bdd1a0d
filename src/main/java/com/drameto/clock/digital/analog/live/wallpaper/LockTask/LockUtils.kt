/*
 * Holds a callback interface that receives a locked-or-unlocked Boolean.
 */
package com.drameto.clock.digital.analog.live.wallpaper.LockTask

class LockUtils {

    interface OnLockStatusChangedListener {
        fun onLockStatusChanged(isLocked: Boolean)
    }
}
