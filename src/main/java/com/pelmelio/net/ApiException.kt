/*
 * Groups the app's request failure type, which keeps a display text apart from the raw failure
 * text.
 */
package com.pelmelio.net

object ApiException {
    /**
     * A failed request: errMsg is for display; message is the server's error body when there is
     * one (an ApiResponse in JSON), else the failure's own text.
     */
    class RespException(val errMsg: String?, message: String?) : Exception(message)
}
