// Stand-in for androidx.core.app.NotificationCompat (AndroidX is not served here):
// the members the app calls, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap

object NotificationCompat {
    const val VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE

    abstract class Style {
        internal abstract fun platform(): Notification.Style
    }

    class BigTextStyle : Style() {
        private var text: CharSequence? = null
        fun bigText(text: CharSequence?): BigTextStyle = apply { this.text = text }
        override fun platform(): Notification.Style = Notification.BigTextStyle().bigText(text)
    }

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setLargeIcon(icon: Bitmap?) = apply { builder.setLargeIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setStyle(style: Style?) = apply { builder.setStyle(style?.platform()) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        /**
         * Only true acts here, clearing sound and vibration and alerting once; NotificationCompat
         * instead keeps a silent flag that false clears.
         */
        fun setSilent(silent: Boolean) = apply { if (silent) builder.setSound(null).setVibrate(null).setOnlyAlertOnce(true) }
        fun build(): Notification = builder.build()
    }
}
