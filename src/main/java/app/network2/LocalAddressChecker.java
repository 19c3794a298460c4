/*
 * Reports which IP versions the device has usable interface addresses for, as a two-flag array
 * indexed by the IPv4 and IPv6 position constants. It walks every address of every interface and
 * ignores loopback addresses and interfaces whose name starts with a decoded prefix.
 */
package app.network2;

import app.strings.StringDecoder;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class LocalAddressChecker {

    // total IP versions
    private static final int IP_VERSIONS = 2;

    // these are the array positions for inet versions
    static final int IPv4_LOCATION = 0;
    static final int IPv6_LOCATION = 1;

    /**
     * Returns an array of boolean flags that indicates available IP protocols
     *
     * @return array of available protocols
     */
    static boolean[] getAvailableIpVersions() {
        // Both flags start false, which is the answer returned when no interfaces are listed.
        final boolean[] results = new boolean[IP_VERSIONS];
        final Enumeration<NetworkInterface> nets;
        boolean isIpv6Found = false;

        try {
            nets = NetworkInterface.getNetworkInterfaces();
            if (null == nets) {
                return results;
            }
            for (final NetworkInterface networkInterface : Collections.list(nets)) {
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    final InetAddress inetAddress = interfaceAddress.getAddress();
                    // Each address is tested for IPv4 and then for IPv6. An address is only one of
                    // the two, so at most one branch sets anything.
                    final boolean isIpv4Address = (interfaceAddress.getAddress() instanceof Inet4Address);
                    final String name = networkInterface.getName();

                    if (isIpv4Address) {
                        if (inetAddress.isLoopbackAddress() ||
                                name.startsWith(StringDecoder.decode("J4Xx"))) {
                            continue;
                        }
                        results[IPv4_LOCATION] = true;
                    }

                    if (interfaceAddress.getAddress() instanceof Inet6Address) {
                        if (inetAddress.isLoopbackAddress() ||
                                name.startsWith(StringDecoder.decode("J4Xx"))) {
                            // Marks a skipped IPv6 address for the check after the loop. For
                            // example, a device with one non-loopback IPv4 address and only a
                            // loopback IPv6 address ends with both flags true.
                            isIpv6Found = true;
                            continue;
                        }
                        results[IPv6_LOCATION] = true;
                    }
                }
            }

            // A skipped IPv6 address together with a usable IPv4 address counts as IPv6 support
            if (isIpv6Found) {
                if (results[IPv4_LOCATION]) {
                    results[IPv6_LOCATION] = true;
                }
            }
        } catch (final SocketException ignored) {
        }
        // Also reached when a SocketException cuts the walk short, returning whatever flags were
        // set until then.
        return results;
    }
}
