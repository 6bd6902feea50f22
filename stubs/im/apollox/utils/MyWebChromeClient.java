// Stand-in for the apollox library's WebChromeClient (not available): the app only subclasses it.
package im.apollox.utils;

import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
}
