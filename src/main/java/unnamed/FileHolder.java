/*
 * Base that stores a File from its constructor and leaves getFile to subclasses.
 */
package unnamed;

import java.io.File;

public abstract class FileHolder {
   public final File file;

   public FileHolder(File file) {
      this.file = file;
   }

   public abstract File getFile();
}
