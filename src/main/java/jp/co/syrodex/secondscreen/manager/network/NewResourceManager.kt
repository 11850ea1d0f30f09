/*
 * Downloads a resource path as text and exposes the result as a Bolts Task. The request is built
 * and logged through ResourceManager helpers. The HTTP client's completion callback then fills a
 * TaskCompletionSource, whose task is returned right away and finishes when the callback fires.
 */
package jp.co.syrodex.secondscreen.manager.network

import android.util.Log
import bolts.Task
import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.AsyncHttpResponse

object NewResourceManager : ResourceManager() {

    private val TAG = NewResourceManager::class.simpleName

    fun getText(path: String): Task<String> {
        val request = ResourceManager.createGetRequest(path, false)
        ResourceManager.printRequest(request, null)

        // Task.create gives a TaskCompletionSource. Its task stays pending until setResult or
        // setError is called in the callback below.
        val source = Task.create<String>()
        ResourceManager.getHttpClient().executeByteBufferList(request,
                object : AsyncHttpClient.DownloadCallback() {
                    override fun onCompleted(e: Exception?, response: AsyncHttpResponse?, result: ByteBufferList?) {
                        if (e == null && result != null) {
                            val data = result.allByteArray
                            // The bytes are decoded with the platform default charset.
                            val str = String(data)
                            ResourceManager.printResponse(response, str)
                            source.setResult(str)
                        } else {
                            Log.e(TAG, "error", e)
                            source.setError(e)
                        }
                    }
                })
        return source.task
    }
}
