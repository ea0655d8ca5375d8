/*
 * Adapts four view callbacks to a single Consumer, chosen by kind. Kinds 0 to 2 pass the value as
 * a Typeface to a static method of AppCompatButton, AppCompatEditText or AppCompatTextView. Any
 * other kind passes a WindowLayoutInfo to the FlutterView's display-feature setter.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

import io.flutter.embedding.android.FlutterView;

public final class ViewTypefaceConsumer implements Consumer {
   public final byte kind;
   public final View view;

   public ViewTypefaceConsumer(View view, byte kind) {
      this.kind = kind;
      this.view = view;
   }

   @Override
   public final void accept(Object value) {
      // view must be of the class that matches kind, or the cast throws ClassCastException.
      switch(this.kind) {
      case 0:
         AppCompatButton.a((AppCompatButton)this.view, (Typeface)value);
         return;
      case 1:
         AppCompatEditText.a((AppCompatEditText)this.view, (Typeface)value);
         return;
      case 2:
         AppCompatTextView.a((AppCompatTextView)this.view, (Typeface)value);
         return;
      default:
         ((FlutterView)this.view).setWindowInfoListenerDisplayFeatures((WindowLayoutInfo)value);
         return;
      }
   }
}
