/*
 * loadIdentity with false returns null while no seed exists. With true, it creates a 32-byte seed,
 * seals it in "seed.aead" next to "wrapping.key" under the no-backup "identity" directory, and
 * returns it. Later calls read the same seed back. A damaged seed fails its tag check, and a
 * missing key fails without a new key being written.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;

import javax.crypto.AEADBadTagException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The identity behind its integrity check (which refuses here): what initialize and
 * ensureInstallationIdentity get once getInstallationIdentity has let them through.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationIdentityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File directory = new File(context.getNoBackupFilesDir(), "identity");

    @Test
    public void theSeedIsCreatedOnceAndReadBackAlike() throws Exception {
        assertNull(InstallationIdentity.loadIdentity(context, false));
        byte[] seed = InstallationIdentity.loadIdentity(context, true);
        assertEquals(32, seed.length);
        assertArrayEquals(seed, InstallationIdentity.loadIdentity(context, false));
        // Calling again with true must return the stored seed and not make a new one.
        assertArrayEquals(seed, InstallationIdentity.loadIdentity(context, true));
    }

    @Test
    public void aDamagedSeedOrALostKeyIsRefusedAndNeverReplaced() throws Exception {
        InstallationIdentity.loadIdentity(context, true);
        File sealed = new File(directory, "seed.aead");
        try (RandomAccessFile file = new RandomAccessFile(sealed, "rw")) {
            file.seek(file.length() - 1);
            int last = file.read();
            file.seek(file.length() - 1);
            // Flipping the lowest bit of the last byte damages the sealed data, so decrypting it
            // throws AEADBadTagException.
            file.write(last ^ 1);
        }
        assertThrows(AEADBadTagException.class, () -> InstallationIdentity.loadIdentity(context, true));
        new File(directory, "wrapping.key").delete();
        // With the key gone, loadIdentity throws even though it is allowed to create. The next
        // line confirms that no replacement key file was written.
        assertThrows(IllegalStateException.class, () -> InstallationIdentity.loadIdentity(context, true));
        assertEquals(false, new File(directory, "wrapping.key").exists());
    }
}
