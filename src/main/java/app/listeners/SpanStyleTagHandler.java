/*
 * Turns the style attribute of each span tag into colour spans for Markwon: SpanStyle parses the
 * colours, and each colour that is set becomes one span.
 */
package app.listeners;

import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.html.HtmlTag;
import io.noties.markwon.html.tag.SimpleTagHandler;

import j0.SpanStyle;

/**
 * Renders {@code <span style="color:...;background-color:...">} as text and fill colour spans.
 */
public final class SpanStyleTagHandler extends SimpleTagHandler {
    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps renderProps, HtmlTag tag) {
        // A span without a style attribute gets no spans, returned as null.
        String style = tag.attributes().get("style");
        if (style == null) {
            return null;
        }
        SpanStyle spanStyle = new SpanStyle(style);
        ArrayList<Object> spans = new ArrayList<>(2);
        if (spanStyle.color != -1) {
            // SpanStyle keeps colours as 0xRRGGBB without alpha, so the alpha byte is set to
            // opaque; for example 0x3366CC becomes 0xFF3366CC.
            spans.add(new ForegroundColorSpan(0xFF000000 | spanStyle.color));
        }
        if (spanStyle.backgroundColor != -1) {
            spans.add(new BackgroundColorSpan(0xFF000000 | spanStyle.backgroundColor));
        }
        return spans.toArray();
    }

    @Override
    public Collection<String> supportedTags() {
        return Collections.singleton("span");
    }
}
