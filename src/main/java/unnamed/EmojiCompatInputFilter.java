/*
 * Adds emoji support to an EditText by hooking the text watcher, the editable factory, the key
 * listener and the input connection. All work is delegated to an Impl; the constructor always
 * installs DefaultImpl, which registers an EmojiTextWatcher and the EmojiEditableFactory on the
 * field straight away. Callers pass each key listener and input connection through the wrap
 * methods, and setEnabled switches the watcher on or off.
 */
package unnamed;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public final class EmojiCompatInputFilter {
   public final Impl impl;
   public int maxLength = Integer.MAX_VALUE;
   public int state = 0;

   public EmojiCompatInputFilter(EditText editText, boolean enabled) {
      // Fails fast on a null field, because DefaultImpl attaches listeners to it at once.
      Preconditions2.checkNotNull(editText, "editText cannot be null");
      this.impl = new DefaultImpl(editText, enabled);
   }

   public KeyListener wrapKeyListener(KeyListener keyListener) {
      return this.impl.wrapKeyListener(keyListener);
   }

   public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
      // A null connection passes straight through, so the Impl never receives null.
      if (inputConnection == null) {
         inputConnection = null;
      } else {
         inputConnection = this.impl.wrapInputConnection(inputConnection, editorInfo);
      }

      return inputConnection;
   }

   public void setEnabled(boolean enabled) {
      this.impl.setEnabled(enabled);
   }

   public static class DefaultImpl extends Impl {
      public final EditText editText;
      public final EmojiTextWatcher textWatcher;

      public DefaultImpl(EditText editText, boolean enabled) {
         this.editText = editText;
         EmojiTextWatcher watcher = new EmojiTextWatcher(this.editText, enabled);
         this.textWatcher = watcher;
         // The watcher is kept in a field so setEnabled can reach the same instance that was
         // registered.
         this.editText.addTextChangedListener(watcher);
         editText.setEditableFactory(EmojiEditableFactory.getInstance());
      }

      @Override
      public KeyListener wrapKeyListener(KeyListener keyListener) {
         // An already wrapped listener is returned unchanged, so wrapping twice never stacks
         // wrappers.
         if (keyListener instanceof KeyListenerWrapper) {
            return keyListener;
         } else if (keyListener == null) {
            return null;
         } else {
            // NumberKeyListener instances are returned unwrapped; every other listener gets a
            // KeyListenerWrapper.
            return keyListener instanceof NumberKeyListener ? keyListener : new KeyListenerWrapper(keyListener);
         }
      }

      @Override
      public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
         // Likewise, an already wrapped connection is returned unchanged instead of being wrapped
         // again.
         if (inputConnection instanceof InputConnectionWrapper) {
            return inputConnection;
         }

         return new InputConnectionWrapper(this.editText, inputConnection, editorInfo);
      }

      @Override
      public void setEnabled(boolean enabled) {
         this.textWatcher.setEnabled(enabled);
      }
   }

   public abstract static class Impl {
      public abstract KeyListener wrapKeyListener(KeyListener keyListener);

      public abstract InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo);

      public abstract void setEnabled(boolean enabled);
   }
}
