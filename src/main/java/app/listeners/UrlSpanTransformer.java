/*
 * Wraps a Markwon span factory so every link node also gets a clickable URLSpan for its
 * destination.
 */
package app.listeners;

import android.text.style.URLSpan;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.CoreProps;

// Adds a URLSpan to the spans produced by the wrapped factory
public final class UrlSpanTransformer implements SpanFactory {
    public final SpanFactory delegate;

    public UrlSpanTransformer(SpanFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object getSpans(MarkwonConfiguration config, RenderProps props) {
        // The delegate's result comes first and the URLSpan second; require fails when the props
        // hold no link destination.
        return new Object[]{this.delegate.getSpans(config, props), new URLSpan(CoreProps.LINK_DESTINATION.require(props))};
    }
}
