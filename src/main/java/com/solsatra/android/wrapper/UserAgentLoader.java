/*
 * Sets Renderable's shared userAgent from a temporary WebView's settings, using a fixed string
 * when that lookup throws.
 */
package com.solsatra.android.wrapper;

import android.webkit.WebView;

final class UserAgentLoader implements Runnable
{
    @Override
    public final void run() {
        try {
            Renderable.userAgent = new WebView(Renderable.getContext()).getSettings().getUserAgentString();
        } catch (Exception unused) {
            // Any exception from creating the WebView or reading its settings lands here.
            Renderable.userAgent = "GL_EMU_001";
        }
    }
}
