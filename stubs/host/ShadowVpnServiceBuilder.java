// Stand-in for the TUN device behind android.net.VpnService.Builder. Robolectric has no VPN
// interface and no shadow for the Builder (its establish() answers null, addAddress/addRoute need
// libcore's InetAddress.parseNumericAddress, addAllowedApplication a package service it lacks).
// This Robolectric shadow (shadows=host.ShadowVpnServiceBuilder in robolectric.properties) shadows
// only the Builder methods the app calls: it records the configuration (an app that is not
// installed is refused, as on a device), and establish() hands back a working descriptor (the read end of a pipe; Robolectric's
// getFd() needs java.io opened to it, which the pom's argLine does). The last established
// configuration stays readable through lastEstablished().
// Robolectric calls resetters only for shadows listed by a ShadowProvider; with shadows=... in
// robolectric.properties, tests call ShadowVpnServiceBuilder.reset() themselves.
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** What a Builder had configured when establish() succeeded. Addresses and routes are "address/prefix". */
    public record Established(String session, int mtu, List<String> addresses, List<String> routes,
            List<String> dnsServers, List<String> allowedApplications, List<String> disallowedApplications,
            boolean metered) {}

    private static Established lastEstablished;
    private static final List<ParcelFileDescriptor> writeEnds = new ArrayList<>();

    @RealObject private VpnService.Builder realBuilder;

    private String session;
    private int mtu = -1;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowedApplications = new ArrayList<>();
    private final List<String> disallowedApplications = new ArrayList<>();
    private boolean metered = true; // the platform's default since Android 10

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Any value is kept here; the platform Builder throws IllegalArgumentException for an MTU
        // of zero or less.
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The prefix length is stored unchecked; the platform Builder throws
        // IllegalArgumentException for one outside 0 to 32 (IPv4) or 0 to 128 (IPv6).
        addresses.add(parseNumeric(address) + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(parseNumeric(address) + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(parseNumeric(address));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        verifyApp(packageName);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        // Both lists may be filled here; the platform Builder throws UnsupportedOperationException
        // once allowed and disallowed applications are mixed.
        verifyApp(packageName);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean isMetered) {
        this.metered = isMetered;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        // As on a device, an app that does not hold the VPN consent gets no interface.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        synchronized (ShadowVpnServiceBuilder.class) {
            writeEnds.add(pipe[1]);
            lastEstablished = new Established(session, mtu, copy(addresses), copy(routes), copy(dnsServers),
                    copy(allowedApplications), copy(disallowedApplications), metered);
        }
        // Unlike a TUN descriptor, which is read and written, this is a pipe's read end: a write
        // fails, and a read waits for data on the write end kept here and sees end of stream once
        // reset() closes it.
        return pipe[0];
    }

    /** The configuration of the last successful establish(), or null if there was none. */
    public static synchronized Established lastEstablished() {
        return lastEstablished;
    }

    public static synchronized void reset() {
        lastEstablished = null;
        for (ParcelFileDescriptor end : writeEnds) {
            try {
                end.close();
            } catch (IOException | RuntimeException ignored) {
                // already closed
            }
        }
        writeEnds.clear();
    }

    // An application that is not installed throws NameNotFoundException, as on a device.
    private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    // The address in its standard form; the app hands only numeric addresses, so there is no lookup.
    private static String parseNumeric(String address) {
        try {
            return InetAddress.getByName(address).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    private static List<String> copy(List<String> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
