/*
 * Defers a key event to a KeyEmbedderResponder. The task captures the responder, the key pair, a
 * timestamp and the event, and run passes all four to static method c for kind 0 or to b for any
 * other kind. All fields are final, so the task replays exactly the values it was built with,
 * whenever it runs.
 */
package unnamed;

import android.view.KeyEvent;

import io.flutter.embedding.android.KeyEmbedderResponder;
import io.flutter.embedding.android.KeyboardMap;

public final class KeyEventTask implements Runnable {
   public final byte kind;
   public final KeyEmbedderResponder responder;
   public final KeyboardMap.KeyPair keyPair;
   public final long timestamp;
   public final KeyEvent event;

   public KeyEventTask(KeyEmbedderResponder responder, KeyboardMap.KeyPair keyPair, long timestamp, KeyEvent event, byte kind) {
      this.kind = kind;
      this.responder = responder;
      this.keyPair = keyPair;
      this.timestamp = timestamp;
      this.event = event;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            KeyEmbedderResponder target = this.responder;
            KeyboardMap.KeyPair pair = this.keyPair;
            long time = this.timestamp;
            KeyEvent keyEvent = this.event;
            KeyEmbedderResponder.c(target, pair, time, keyEvent);
            break;
         default:
            target = this.responder;
            pair = this.keyPair;
            time = this.timestamp;
            keyEvent = this.event;
            KeyEmbedderResponder.b(target, pair, time, keyEvent);
      }
   }
}
