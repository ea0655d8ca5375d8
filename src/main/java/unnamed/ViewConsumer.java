package unnamed;

import android.graphics.Typeface;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

import io.flutter.embedding.android.FlutterView;

/**
 * Consumer that hands an incoming value to the view it wraps, and the kind byte picks both the
 * view type and the value type. Kinds 0 to 2 apply a Typeface to a button, edit text or text view.
 */
public final class ViewConsumer implements Consumer {
    public final byte kind;
    public final View view;

    public ViewConsumer(View view, byte kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void accept(Object value) {
        // A view or value of the wrong class for the kind throws ClassCastException at the cast.
        switch (this.kind) {
            case 0:
                AppCompatButton.a((AppCompatButton)this.view, (Typeface)value);
                break;
            case 1:
                AppCompatEditText.a((AppCompatEditText)this.view, (Typeface)value);
                break;
            case 2:
                AppCompatTextView.a((AppCompatTextView)this.view, (Typeface)value);
                break;
            // Every kind above 2 treats the view as a FlutterView and passes window layout display
            // features to it.
            default:
                ((FlutterView)this.view).setWindowInfoListenerDisplayFeatures((WindowLayoutInfo)value);
        }

    }
}
