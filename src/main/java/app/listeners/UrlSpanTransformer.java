package app.listeners;

import android.support.v4.media.a_2;
import android.text.style.URLSpan;

// Adds a URLSpan to the spans produced by the wrapped factory
public final class UrlSpanTransformer implements p2.q_2 {
    public final p2.q_2 delegate;

    public UrlSpanTransformer(p2.q_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object a(p2.e_2 config, androidx.lifecycle.p_2 props) {
        // Returns both spans in an array: the delegate's result first, then a URLSpan built from
        // the value read out of props.
        return new Object[]{this.delegate.a(config, props), new URLSpan((String) a_2.c.a(props))};
    }
}
