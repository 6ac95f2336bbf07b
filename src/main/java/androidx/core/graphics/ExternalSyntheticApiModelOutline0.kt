/*
 * Overloads of m, told apart only by parameter types, each wrap one platform call that reads a
 * property, builds an object or sets a window layout field. None keeps state, so calls may come in
 * any order.
 */
@file:JvmName("ColorKt\$\$ExternalSyntheticApiModelOutline0")

package androidx.core.graphics

fun m(exception: android.os.flagging.AconfigStorageReadException): Int {
    return exception.errorCode
}

fun m(): android.app.Notification.ProgressStyle {
    return android.app.Notification.ProgressStyle()
}

fun m(
    id: String,
    name: CharSequence,
    importance: Int
): android.app.NotificationChannel {
    // Id, name and importance reach the channel constructor unchecked.
    return android.app.NotificationChannel(id, name, importance)
}

fun m(intent: android.content.Intent): android.app.job.JobWorkItem {
    return android.app.job.JobWorkItem(intent)
}

fun m(
    context: android.content.Context,
    id: String
): android.content.pm.ShortcutInfo.Builder {
    return android.content.pm.ShortcutInfo.Builder(context, id)
}

fun m(componentDialog: androidx.activity.ComponentDialog): android.window.OnBackInvokedDispatcher {
    // Reads the dialog's dispatcher property directly.
    return componentDialog.onBackInvokedDispatcher
}

// Intentionally empty.
fun noOp() {
}

fun m(
    layoutParams: android.view.WindowManager.LayoutParams,
    cutoutMode: Int
) {
    // cutoutMode is stored unchecked, so callers must pass a valid cutout mode constant.
    layoutParams.layoutInDisplayCutoutMode = cutoutMode
}
