/*
 * Handles the rationale dialog's positive button by requesting READ_PHONE_STATE with the stored
 * request code, so the answer reaches that activity's onRequestPermissionsResult.
 */
package ai.star.vpn

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

internal class PermissionDialogListener(
    private val activity: Activity,
    private val requestCode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            requestCode
        )
    }
}
