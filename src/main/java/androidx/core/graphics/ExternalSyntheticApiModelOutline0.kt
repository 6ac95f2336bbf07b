@file:JvmName("ColorKt\$\$ExternalSyntheticApiModelOutline0")

package androidx.core.graphics

/**
 * Overloads named m differ only by parameter types, so adding one with an existing signature won't
 * compile.
 */
fun m(exception: android.os.flagging.AconfigStorageReadException): Int {
    return exception.errorCode
}

fun m(): android.app.Notification.ProgressStyle {
    return android.app.Notification.ProgressStyle()
}

fun m(
    s: String,
    charSequence: CharSequence,
    i: Int
): android.app.NotificationChannel {
    return android.app.NotificationChannel(s, charSequence, i)
}

fun m(intent: android.content.Intent): android.app.job.JobWorkItem {
    return android.app.job.JobWorkItem(intent)
}

fun m(
    context: android.content.Context,
    s: String
): android.content.pm.ShortcutInfo.Builder {
    return android.content.pm.ShortcutInfo.Builder(context, s)
}

fun m(componentDialog: androidx.activity.ComponentDialog): android.window.OnBackInvokedDispatcher {
    return componentDialog.onBackInvokedDispatcher
}

// Intentionally empty.
fun noOp() {
}

fun m(
    layoutParams: android.view.WindowManager.LayoutParams,
    i: Int
) {
    // i is stored unchecked, so callers must pass a valid cutout mode constant.
    layoutParams.layoutInDisplayCutoutMode = i
}
