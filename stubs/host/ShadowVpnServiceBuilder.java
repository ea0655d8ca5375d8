// Stand-in for the TUN device behind android.net.VpnService.Builder. Robolectric has no VPN
// interface and no shadow for the Builder (its establish() answers null, addAddress/addRoute need
// libcore's InetAddress.parseNumericAddress, addAllowedApplication a package service it lacks).
// This Robolectric shadow (shadows=host.ShadowVpnServiceBuilder in robolectric.properties) shadows
// only the Builder methods the app calls: it checks and records the configuration as the platform
// does, and establish() hands back a working descriptor (the read end of a pipe; Robolectric's
// getFd() needs java.io opened to it, which the pom's argLine does). The last established
// configuration stays readable through lastEstablished().
// Robolectric calls @Resetter only for shadows listed by a ShadowProvider; with shadows=... in
// robolectric.properties, tests call ShadowVpnServiceBuilder.reset() themselves.
package host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** What a Builder had configured when establish() succeeded. Addresses and routes are "address/prefix". */
    public record Established(String session, int mtu, List<String> addresses, List<String> routes,
            List<String> dnsServers, List<String> allowedApplications, List<String> disallowedApplications,
            boolean metered) {}

    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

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
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress parsed = parseNumeric(address);
        check(parsed, prefixLength);
        if (parsed.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        addresses.add(parsed.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        InetAddress parsed = parseNumeric(address);
        check(parsed, prefixLength);
        // As on the platform, a route may not have bits set beyond its prefix.
        byte[] bytes = parsed.getAddress();
        int offset = prefixLength / 8;
        if (offset < bytes.length) {
            if ((byte) (bytes[offset] << (prefixLength % 8)) != 0) {
                throw new IllegalArgumentException("Bad address");
            }
            for (offset++; offset < bytes.length; offset++) {
                if (bytes[offset] != 0) {
                    throw new IllegalArgumentException("Bad address");
                }
            }
        }
        routes.add(parsed.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress parsed = parseNumeric(address);
        if (parsed.isLoopbackAddress() || parsed.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        dnsServers.add(parsed.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!disallowedApplications.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        verifyApp(packageName);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!allowedApplications.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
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
        return pipe[0];
    }

    /** The configuration of the last successful establish(), or null if there was none. */
    public static synchronized Established lastEstablished() {
        return lastEstablished;
    }

    @Resetter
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
    private void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        Context context = ReflectionHelpers.getField(realBuilder, "this$0");
        if (context == null || ((VpnService) context).getBaseContext() == null) {
            context = RuntimeEnvironment.getApplication();
        }
        context.getPackageManager().getApplicationInfo(packageName, 0);
    }

    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        int bits = address instanceof Inet4Address ? 32 : 128;
        if (prefixLength < 0 || prefixLength > bits) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }

    // A numeric IPv4 or IPv6 address, never a host name (no lookup), like parseNumericAddress.
    private static InetAddress parseNumeric(String address) {
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            Matcher v4 = IPV4.matcher(address);
            if (v4.matches()) {
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int part = Integer.parseInt(v4.group(i + 1));
                    if (part > 255) {
                        throw new IllegalArgumentException("Not a numeric address: " + address);
                    }
                    bytes[i] = (byte) part;
                }
                return InetAddress.getByAddress(bytes);
            }
            // An IPv6 literal: the JDK parses it without a lookup once it holds ':' and starts
            // with a hex digit or ':'.
            if (address.indexOf(':') >= 0 && address.matches("[0-9A-Fa-f:][0-9A-Fa-f:.]*")) {
                return InetAddress.getByName(address);
            }
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }

    private static List<String> copy(List<String> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
