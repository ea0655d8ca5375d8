package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.system.ErrnoException;
import android.system.Os;
import android.util.AtomicFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class InstallationIdentity implements ContextKey, SuspendableAction, Capability {
   public static final InstallationIdentity defaultInstance = new InstallationIdentity();
   public static final InstallationIdentity alternateInstance = new InstallationIdentity();
   public static final InstallationIdentity fallbackInstance = new InstallationIdentity();
   public static final InstallationIdentity legacyInstance = new InstallationIdentity();
   public static final InstallationIdentity backupInstance = new InstallationIdentity();
   public static final InstallationIdentity tempInstance = new InstallationIdentity();

   public static void closeQuietly(Closeable closeable) {
      if (closeable != null) {
         try {
            closeable.close();
         } catch (IOException ignored) {
         }
      }
   }

   /**
    * A ".bak" backup alone counts as the file being present.
    */
   public static boolean backupExists(AtomicFile file) {
      return file.getBaseFile().exists() || new File(MessageFormatter.format(file.getBaseFile().getPath(), ".bak")).exists();
   }

   /**
    * Returns the first lib/<abi>/<libName> entry found, trying abis in the given order within each
    * APK, or null. The returned ApkLibrary keeps the ZipFile open, and the caller must close it.
    */
   public static ApkLibrary findLibraryInApks(Context context, String[] abis, String libName, ApkLibrary logger) {
      String[] apkPaths = getApkPaths(context);
      int apkCount = apkPaths.length;

      for(int apkIndex = 0; apkIndex < apkCount; ++apkIndex) {
         String apkPath = apkPaths[apkIndex];
         File apkFile = new File(apkPath);
         ZipFile zipFile = null;
         int attempt = 0;

         int nextAttempt;
         // Opening the APK is retried a few times.
         while(true) {
            nextAttempt = attempt + 1;
            if (attempt >= 5) {
               break;
            }

            try {
               // Mode 1 is ZipFile.OPEN_READ.
               zipFile = new ZipFile(apkFile, 1);
               break;
            } catch (IOException ignored) {
               attempt = nextAttempt;
            }
         }

         if (zipFile != null) {
            attempt = 0;

            // The whole ABI search is repeated up to five times before this APK is given up.
            while(true) {
               nextAttempt = attempt + 1;
               if (attempt >= 5) {
                  break;
               }

               for(int abiIndex = 0; abiIndex < abis.length; ++abiIndex) {
                  StringBuilder builder = (new StringBuilder()).append("lib");
                  char separator = File.separatorChar;
                  String entryName = builder.append(separator).append(abis[abiIndex]).append(separator).append(libName).toString();
                  logger.log("Looking for %s in APK %s...", new Object[]{entryName, apkPath});
                  ZipEntry libraryEntry = zipFile.getEntry(entryName);
                  if (libraryEntry != null) {
                     ApkLibrary found = new ApkLibrary();
                     found.zipFile = zipFile;
                     found.entry = libraryEntry;
                     return found;
                  }
               }

               attempt = nextAttempt;
            }

            try {
               // An APK without a match is closed before the next one is tried.
               zipFile.close();
            } catch (IOException ignored) {
            }
         }
      }

      return null;
   }

   /**
    * Returns each distinct ABI directory holding libName across all APKs, in no set order.
    */
   public static String[] listLibraryAbis(Context context, String libName) {
      StringBuilder builder = (new StringBuilder()).append("lib");
      char separator = File.separatorChar;
      Pattern pattern = Pattern.compile(builder.append(separator).append("([^\\").append(separator).append("]*)").append(separator).append(libName).toString());
      HashSet abis = new HashSet();

      String[] apkPaths = getApkPaths(context);
      int apkCount = apkPaths.length;

      for(int apkIndex = 0; apkIndex < apkCount; ++apkIndex) {
         String apkPath = apkPaths[apkIndex];
         File apkFile = new File(apkPath);

         ZipFile zipFile;
         try {
            zipFile = new ZipFile(apkFile, 1);
         } catch (IOException ignored) {
            continue;
         }

         Enumeration zipFileEntries = zipFile.entries();

         while(zipFileEntries.hasMoreElements()) {
            String name = ((ZipEntry)zipFileEntries.nextElement()).getName();
            Matcher matcher = pattern.matcher(name);
            if (matcher.matches()) {
               abis.add(matcher.group(1));
            }
         }
      }

      return (String[])abis.toArray(new String[abis.size()]);
   }

   /**
    * Reads until maxBytes or end of stream and returns a copy of only the bytes read. The work
    * buffer is zeroed even on failure.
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

            // A zero-byte read while space remains is treated as a failure rather than looping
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

   public static byte[] readWrappingKey(AtomicFile file) throws IOException {
      FileInputStream input = file.openRead();

      byte[] key;
      try {
         // One byte more than a key is read so that oversized files are rejected.
         key = readFully(input, 33);
      } catch (Throwable e) {
         try {
            throw e;
         } finally {
            ThrowableUtils.closeSuppressed(input, e);
         }
      }

      input.close();
      // Short files fail here too, and the rejected bytes are zeroed first.
      if (key.length == 32) {
         return key;
      }

      Arrays.fill(key, 0, key.length, (byte) 0);
      Preconditions.throwIllegalState("invalid identity wrapping key");
      return null;
   }

   /**
    * Returns the decrypted seed, or null when no seed exists and allowCreate is false. A seed
    * whose wrapping key is missing is an error and is never replaced.
    */
   public static byte[] loadIdentity(Context context, boolean allowCreate) throws ErrnoException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      File identityDirectory = new File(context.getNoBackupFilesDir(), "identity");
      if (!identityDirectory.isDirectory() && !identityDirectory.mkdirs()) {
         Preconditions.throwIllegalState("identity directory unavailable");
         return null;
      }

      // 448 is octal 0700, so only the owner may read, write or enter the directory.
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
         // A new key could not open the existing seed, so this stops instead.
         if (seedExists) {
            Preconditions.throwIllegalState("identity wrapping key unavailable");
            return null;
         }

         byte[] generatedKey = new byte[32];

         try {
            (new SecureRandom()).nextBytes(generatedKey);
            writeSecureFile(keyFile, generatedKey);
            // The new key is read back so it passes the same 32-byte check as a stored one.
            wrappingKey = readWrappingKey(keyFile);
         } finally {
            Arrays.fill(generatedKey, 0, 32, (byte) 0);
         }
      }

      // The associated data includes the package name, so it differs per package.
      byte[] associatedData = MessageFormatter.format(context.getPackageName(), ":installation-identity:v1").getBytes(TextCharsets.DEFAULT);

      byte[] seed;
      try {
         SecretKeySpec keySpec = new SecretKeySpec(wrappingKey, "AES");
         if (seedExists) {
            FileInputStream input = aeadFile.openRead();
            byte[] sealed;
            try {
               // At most 65 bytes of the sealed file are read.
               sealed = readFully(input, 65);
            } catch (Throwable e) {
               try {
                  throw e;
               } finally {
                  ThrowableUtils.closeSuppressed(input, e);
               }
            }

            input.close();
            seed = IdentityCipher.decrypt(sealed, keySpec, associatedData);
         } else {
            byte[] newSeed = new byte[32];
            (new SecureRandom()).nextBytes(newSeed);

            try {
               // The new seed is written, read back and decrypted, so the result matches what a
               // later call will read.
               writeSecureFile(aeadFile, IdentityCipher.encrypt(newSeed, keySpec, associatedData));
               FileInputStream input = aeadFile.openRead();
               byte[] sealed;
               try {
                  sealed = readFully(input, 65);
               } catch (Throwable e) {
                  try {
                     throw e;
                  } finally {
                     ThrowableUtils.closeSuppressed(input, e);
                  }
               }

               input.close();
               seed = IdentityCipher.decrypt(sealed, keySpec, associatedData);
            } finally {
               Arrays.fill(newSeed, 0, 32, (byte) 0);
            }
         }
      } finally {
         // The wrapping key is zeroed on every path, failures included.
         Arrays.fill(wrappingKey, 0, wrappingKey.length, (byte) 0);
      }

      return seed;
   }

   /**
    * The base APK comes first, then any split APKs in their given order.
    */
   public static String[] getApkPaths(Context context) {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      String[] splitSourceDirs = applicationInfo.splitSourceDirs;
      if (splitSourceDirs != null && splitSourceDirs.length != 0) {
         String[] paths = new String[splitSourceDirs.length + 1];
         paths[0] = applicationInfo.sourceDir;
         System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.length);
         return paths;
      }

      return new String[]{applicationInfo.sourceDir};
   }

   public static void writeSecureFile(AtomicFile file, byte[] bytes) throws ErrnoException, IOException {
      FileOutputStream stream = file.startWrite();

      try {
         // 384 is octal 0600, owner read and write only, set before any bytes are written.
         Os.fchmod(stream.getFD(), 384);
         stream.write(bytes);
         file.finishWrite(stream);
      } catch (Exception e) {
         // failWrite drops the partial write and leaves the previous file in place.
         file.failWrite(stream);
         throw e;
      }
   }

   @Override
   public final Object invokeWith(Collector collector, ContinuationHandle continuation) {
      Object result = collector.emit(EmptyValue.INSTANCE, continuation);
      // The suspension marker is passed through; any other result becomes Unit.
      return result == CoroutineState.COROUTINE_SUSPENDED ? result : UnitValue.INSTANCE;
   }

   /**
    * Synchronized so concurrent first calls cannot both create a key and a seed. Integrity
    * failures become TamperDetectedException, and storage failures become StateException.
    */
   public final synchronized byte[] getInstallationIdentity(Context context, boolean allowCreate) {
      try {
         ThrowableUtils.checkIntegrity(context);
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
