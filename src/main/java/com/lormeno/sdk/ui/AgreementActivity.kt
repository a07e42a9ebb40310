/*
 * Shows a fixed agreement page in a WebView, with a back button that finishes the screen. onCreate
 * sets the layout, stores the context, and then wires the button and the WebView, in that order.
 * When the page hits a certificate error, the client shows a dialog in which both buttons and the
 * Back key cancel the load.
 */
package com.lormeno.sdk.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.lormeno.sdk.R

class AgreementActivity :AppCompatActivity(){


    /**
     * Assigned in onCreate before the page starts loading; the SSL dialog builder reads it, so
     * touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mContext:Context

    val loadUrl ="https://agreement.example/"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        mContext =this

        initClickListener()
        // Must run after setContentView, because it looks up the WebView by ID and starts the
        // load.
        initWebView()

    }

    private fun initClickListener(){

        val backBtn:ImageView =findViewById(R.id.backBtn)
        backBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(){
        findViewById<WebView>(R.id.mWebView).settings.let {
            it.javaScriptEnabled =true
            it.domStorageEnabled = true
            // While true, remote images are not fetched, so the page renders without network
            // pictures.
            it.blockNetworkImage = true
            it.allowContentAccess = true
        }
        // The client is attached before loadUrl so that errors on the very first request reach the
        // handlers below.
        findViewById<WebView>(R.id.mWebView).webViewClient=mWebViewClient
        findViewById<WebView>(R.id.mWebView).loadUrl(loadUrl)
    }

    var mWebViewClient:WebViewClient= object:WebViewClient(){

        // Only defers to the default handling, so load errors are not shown to the user.
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }
        // 证书异常时提示用户，不继续访问
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Both buttons and the Back key call handler.cancel(), and nothing calls proceed(), so
            // the page does not load past a certificate error.
            val builder = AlertDialog.Builder(mContext)
            builder.setMessage(resources.getString(R.string.game_sdk_web_safe_cave))
            builder.setPositiveButton("yes", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    handler.cancel()
                }
            })
            builder.setNegativeButton("no", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    handler.cancel()
                }
            })
            builder.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(
                    dialog: DialogInterface?,
                    keyCode: Int,
                    event: KeyEvent
                ): Boolean {
                    // Acts only on the Back key's release, so one press cancels once; other keys
                    // return false.
                    if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel()
                        dialog!!.dismiss()
                        return true
                    }
                    return false
                }
            })
            val dialog = builder.create()
            dialog.show()
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // The superclass result lets the WebView open links itself instead of passing them to
            // another app.
            return super.shouldOverrideUrlLoading(view, request)

        }
    }
}
