/*
 * Replacement for MarkdownView of the android-MarkdownView library, which is not served here:
 * renders a markdown file with commonmark and shows it styled by the given stylesheet.
 */
package us.feras.mdv;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MarkdownView extends WebView {
    private static final String ASSETS = "file:///android_asset/";

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param url     the markdown, as a file:///android_asset/ or other URL
     * @param cssUrl  the stylesheet the page links to
     */
    public void loadMarkdownFile(String url, String cssUrl) {
        String markdown;
        try (InputStream in = url.startsWith(ASSETS)
                ? getContext().getAssets().open(url.substring(ASSETS.length())) : new URL(url).openStream()) {
            markdown = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            markdown = "";
        }
        String body = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
        String html = "<html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"" + cssUrl
                + "\"></head><body>" + body + "</body></html>";
        loadDataWithBaseURL(ASSETS, html, "text/html", "UTF-8", null);
    }
}
