/*
 * Handler callback that claims every message, so the Handler's own handleMessage never runs.
 */
package app.health.sync

import android.os.Handler
import android.os.Message

/** Колбэк, который поглощает любое сообщение. */
class IgnoreMessageCallback(): Handler.Callback {
  override fun handleMessage(msg: Message): Boolean = true
}
