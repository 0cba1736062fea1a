// Stand-in for the Crisp chat service's client (not served): there is no chat session to reset.
package im.crisp.client

import android.content.Context

object Crisp {
    @Suppress("UNUSED_PARAMETER")
    fun resetChatSession(context: Context) {
    }
}
