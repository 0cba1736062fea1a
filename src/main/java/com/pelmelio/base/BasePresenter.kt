/*
 * Base for presenters. Each request runs on a main-thread coroutine scope the presenter owns.
 * detach cancels that scope and drops the view, after which callbacks that go through mView?. do
 * nothing.
 */
package com.pelmelio.base

import com.pelmelio.net.Api
import com.pelmelio.net.ApiException
import com.pelmelio.net.Http
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class BasePresenter<V>(protected var mView: V?) {
    private val scope = MainScope()

    /** The panel's API at the saved base URL. */
    protected val api: Api get() = Http.api()

    /**
     * Runs call; its result goes to success, its failure to error, both on the
     * main thread. The screen's spinner stops when the request ends.
     */
    protected fun <T> request(call: suspend () -> T, error: (ApiException.RespException) -> Unit, success: (T) -> Unit) {
        scope.launch {
            // runCatching also catches cancellation, so the spinner stops whatever the outcome.
            val result = runCatching { call() }
            (mView as? BaseActivity<*>)?.stopRefresh()
            // A cancellation, such as one from detach, reports no error; any other failure is
            // turned into a RespException by Http.respException and passed to error.
            result.onSuccess(success).onFailure { if (it !is CancellationException) error(Http.respException(it)) }
        }
    }

    fun detach() {
        scope.cancel()
        mView = null
    }
}
