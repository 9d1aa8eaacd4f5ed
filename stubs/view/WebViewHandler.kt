// Stand-in for the webview plugin's key event handler (not served here).
package view

interface WebViewHandler {
    fun handleKeyEvent(handled: Boolean)
}
