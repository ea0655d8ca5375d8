/*
 * Produces a per-installation secret seed that is kept encrypted on disk. getInstallationIdentity
 * first calls CoreUtilsKt.verifyReleaseSigner and then loadIdentity. loadIdentity keeps two files
 * in an identity directory under the no-backup files dir: a random wrapping key, and the seed
 * sealed with IdentityCipher under that key. The seed is created only when allowed and only if
 * none exists; later calls decrypt the stored copy. Every write goes through writeSecureFile and
 * every read through readFully, and key and scratch buffers are zero-filled after use.
 */
package unnamed;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kotlin.io.CloseableKt;

public final class InstallationIdentity {
   public static final InstallationIdentity defaultInstance = new InstallationIdentity();

   /**
    * Counts a file as present if either its base file or the same path with .bak appended exists,
    * and loadIdentity chooses between reading and creating on that basis.
    */
   public static boolean backupExists(AtomicFile file) {
      return file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists();
   }

   /**
    * Reads until maxBytes are filled or the stream ends, and returns only the bytes read. For
    * example, a 40-byte file with maxBytes 33 yields 33 bytes, and a 20-byte file yields 20. The
    * whole scratch buffer is zeroed afterwards, so only the returned copy holds the data.
    */
   public static byte[] readFully(FileInputStream input, int maxBytes) throws IOException {
      byte[] buffer = new byte[maxBytes];
      int total = 0;

      try {
         while(total < maxBytes) {
            int read = input.read(buffer, total, maxBytes - total);
            if (read < 0) {
               break;
            }

            // A zero-byte read while space remains is treated as an error rather than looping
            // forever.
            if (read <= 0) {
               throw new IllegalStateException("identity read made no progress");
            }

            total += read;
         }

         return Arrays.copyOf(buffer, total);
      } finally {
         Arrays.fill(buffer, 0, maxBytes, (byte) 0);
      }
   }

   /**
    * Accepts the key only if the file holds exactly 32 bytes; anything else, including an empty
    * file, is wiped and passed to Preconditions.throwIllegalStateMessage.
    */
   public static byte[] readWrappingKey(AtomicFile file) throws IOException {
      FileInputStream input = file.openRead();

      byte[] key;
      try {
         // One byte more than a key is read so that oversized files are rejected.
         key = readFully(input, 33);
      } catch (Throwable e) {
         // Closes the stream on failure while keeping the read error as the one thrown.
         try {
            throw e;
         } finally {
            CloseableKt.closeFinally(input, e);
         }
      }

      input.close();
      if (key.length == 32) {
         return key;
      }

      Arrays.fill(key, 0, key.length, (byte) 0);
      Preconditions.throwIllegalStateMessage("invalid identity wrapping key");
      return null;
   }

   /**
    * Returns null when no seed exists and allowCreate is false; otherwise it returns the decrypted
    * seed, first creating the key and the seed if neither exists.
    */
   public static byte[] loadIdentity(Context context, boolean allowCreate) throws ErrnoException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      File identityDirectory = new File(context.getNoBackupFilesDir(), "identity");
      if (!identityDirectory.isDirectory() && !identityDirectory.mkdirs()) {
         Preconditions.throwIllegalStateMessage("identity directory unavailable");
         return null;
      }

      // Permission bits are applied on every call, not only when the directory is created.
      Os.chmod(identityDirectory.getPath(), 448);
      AtomicFile aeadFile = new AtomicFile(new File(identityDirectory, "seed.aead"));
      AtomicFile keyFile = new AtomicFile(new File(identityDirectory, "wrapping.key"));
      boolean seedExists = backupExists(aeadFile);
      if (!seedExists && !allowCreate) {
         return null;
      }

      byte[] wrappingKey;
      if (backupExists(keyFile)) {
         wrappingKey = readWrappingKey(keyFile);
      } else {
         // An existing seed without its key cannot be decrypted, so this case is reported instead
         // of generating a new key.
         if (seedExists) {
            Preconditions.throwIllegalStateMessage("identity wrapping key unavailable");
            return null;
         }

         byte[] generatedKey = new byte[32];

         try {
            (new SecureRandom()).nextBytes(generatedKey);
            // The key is written before any seed is sealed, then read back through the same
            // length-checked path used for an existing key.
            writeSecureFile(keyFile, generatedKey);
            wrappingKey = readWrappingKey(keyFile);
         } finally {
            Arrays.fill(generatedKey, 0, 32, (byte) 0);
         }
      }

      // The same associated data, built from the package name, is passed to every encrypt and
      // decrypt call.
      byte[] associatedData = (context.getPackageName() + ":installation-identity:v1").getBytes(StandardCharsets.UTF_8);

      byte[] seed;
      try {
         SecretKeySpec keySpec = new SecretKeySpec(wrappingKey, "AES");
         if (seedExists) {
            FileInputStream input = aeadFile.openRead();
            byte[] sealed;
            try {
               sealed = readFully(input, 65);
            } catch (Throwable e) {
               try {
                  throw e;
               } finally {
                  CloseableKt.closeFinally(input, e);
               }
            }

            input.close();
            seed = IdentityCipher.decrypt(sealed, keySpec, associatedData);
         } else {
            byte[] newSeed = new byte[32];
            (new SecureRandom()).nextBytes(newSeed);

            try {
               // A new seed is sealed, written, then read back and decrypted, so the first call
               // returns exactly what later calls will read from disk.
               writeSecureFile(aeadFile, IdentityCipher.encrypt(newSeed, keySpec, associatedData));
               FileInputStream input = aeadFile.openRead();
               byte[] sealed;
               try {
                  sealed = readFully(input, 65);
               } catch (Throwable e) {
                  try {
                     throw e;
                  } finally {
                     CloseableKt.closeFinally(input, e);
                  }
               }

               input.close();
               seed = IdentityCipher.decrypt(sealed, keySpec, associatedData);
            } finally {
               Arrays.fill(newSeed, 0, 32, (byte) 0);
            }
         }
      } finally {
         // Zeroes the wrapping key on every exit, including decrypt failures.
         Arrays.fill(wrappingKey, 0, wrappingKey.length, (byte) 0);
      }

      return seed;
   }

   /**
    * Sets permissions on the open descriptor before any byte is written; on an Exception the
    * pending write is abandoned with failWrite and the exception is rethrown.
    */
   public static void writeSecureFile(AtomicFile file, byte[] bytes) throws ErrnoException, IOException {
      FileOutputStream stream = file.startWrite();

      try {
         Os.fchmod(stream.getFD(), 384);
         stream.write(bytes);
         file.finishWrite(stream);
      } catch (Exception e) {
         file.failWrite(stream);
         throw e;
      }
   }

   /**
    * Synchronized, so overlapping calls on one instance cannot both run the create path. A
    * signer-check failure becomes TamperDetectedException, and any Exception from loadIdentity
    * becomes StateException. Returns null when allowCreate is false and no seed exists.
    */
   public final synchronized byte[] getInstallationIdentity(Context context, boolean allowCreate) {
      try {
         CoreUtilsKt.verifyReleaseSigner(context);
      } catch (IllegalStateException e) {
         throw new TamperDetectedException("客户端完整性验证失败，请安装官方版本", e);
      }

      try {
         return loadIdentity(context, allowCreate);
      } catch (Exception e) {
         throw new StateException("Installation identity storage unavailable", e);
      }
   }
}
