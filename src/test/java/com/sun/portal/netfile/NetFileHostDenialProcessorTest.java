/*
 * Checks the decisions NetFileHostDenialProcessor makes about which file servers may be reached.
 * Most hosts are built from fixed loopback addresses, so each case turns on the lists alone. The
 * cases cover the denied list winning over the allowed list, and * patterns in names and in dotted
 * addresses. They also cover the choice between the given name and the resolved name, denial of a
 * stored host by any of its addresses, parsing of denied address lists, and completing short names
 * with a default domain.
 */
package com.sun.portal.netfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class NetFileHostDenialProcessorTest {

    private final NetFileHostDenialProcessor processor = new NetFileHostDenialProcessor();

    private static InetAddress[] host(String name, int last) throws Exception {
        return new InetAddress[] {InetAddress.getByAddress(name, new byte[] {127, 0, 0, (byte) last})};
    }

    private boolean allowed(List allow, List deny, String given, InetAddress[] addresses, boolean useGiven) {
        return processor.isHostAllowed(allow, deny, given, addresses, useGiven);
    }

    @Test
    void deniedListWinsAndStarsCoverEveryHost() throws Exception {
        InetAddress[] fs = host("fs.example.com", 5);
        assertFalse(allowed(List.of("*"), List.of("fs.example.com"), "fs.example.com", fs, true));
        assertFalse(allowed(List.of("fs.example.com"), List.of("127.0.0.5"), "fs.example.com", fs, true));
        assertFalse(allowed(List.of("fs.example.com"), List.of("*"), "fs.example.com", fs, true));
        assertTrue(allowed(List.of("*"), List.of("other.example.org"), "fs.example.com", fs, true));
        // An empty denied list does not help a host that matches nothing on the allowed list.
        assertFalse(allowed(List.of("other.example.org"), List.of(), "fs.example.com", fs, true));
        // With no resolved addresses and a null denied list, the host is refused even though its
        // name is listed.
        assertFalse(allowed(List.of("fs.example.com"), null, "fs.example.com", null, true));
    }

    @Test
    void hostMatchesByNamePatternOrAddress() throws Exception {
        InetAddress[] fs = host("fs.eng.example.com", 5);
        // Name matching ignores case: FS.eng.example.com still fits *.example.com.
        assertTrue(allowed(List.of("*.example.com"), null, "FS.eng.example.com", fs, true));
        assertTrue(allowed(List.of("*.eng.*.com"), null, "fs.eng.example.com", fs, true));
        // fs.example.com has no eng label, so *.eng.*.com cannot fit it.
        assertFalse(allowed(List.of("*.eng.*.com"), null, "fs.example.com", fs, true));
        assertFalse(allowed(List.of("db*"), null, "fs.eng.example.com", fs, true));
        assertTrue(allowed(List.of("127.0.0.*"), null, "fs.example.org", fs, true));
        // A pattern must cover the whole name; a match on a leading part is not enough.
        assertFalse(allowed(List.of("*.example.com"), null, "fs.example.com.evil.org", fs, true));
        assertFalse(allowed(List.of("127.0.0.5", "fs"), null, "fs2.example.com", host("fs2", 50), true));
    }

    @Test
    void useGivenHostNameChoosesTheNameThatIsMatched() throws Exception {
        InetAddress[] fs = host("fs.example.com", 5);
        // With useGiven true, the given other.example.org is matched and fails. With false, the
        // addresses' name fs.example.com is matched and passes.
        assertFalse(allowed(List.of("*.example.com"), null, "other.example.org", fs, true));
        assertTrue(allowed(List.of("*.example.com"), null, "other.example.org", fs, false));
    }

    @Test
    void storedHostIsDeniedByAnyOfItsAddresses() throws Exception {
        String s_host = "machine_name=localhost\nmachine_type=WIN\nshare_name=docs\n";
        InetAddress[] localhost = InetAddress.getAllByName("localhost");
        // The stored host is key=value lines, and the order of the keys does not matter, as the
        // next case shows.
        assertTrue(processor.isHostDenied(s_host, localhost));
        assertTrue(processor.isHostDenied("machine_type=WIN\nmachine_name=localhost", localhost));
        assertFalse(processor.isHostDenied(s_host, host("other", 2)));
        // A name that cannot be resolved, checked against no denied addresses, is reported as not
        // denied rather than raising an error.
        assertFalse(processor.isHostDenied("machine_name=no.such.host.invalid\nmachine_type=WIN\n",
                                           new InetAddress[0]));
        assertTrue(processor.isHostDenied(host("a", 9), new InetAddress[] {localhost[0], host("b", 9)[0]}));
    }

    @Test
    void deniedAddressesSkipBlankAndFailingEntries() throws Exception {
        // The blank entry and the non-string Integer are skipped, and the rest keep their order.
        InetAddress[] denied = processor.getDeniedHostsAddresses(
            Arrays.asList("127.0.0.1", "  ", Integer.valueOf(7), "127.0.0.2"));
        assertArrayEquals(new InetAddress[] {host(null, 1)[0], host(null, 2)[0]}, denied);
        // An empty list gives null, not an empty array.
        assertNull(processor.getDeniedHostsAddresses(List.of()));
    }

    @Test
    void fqHostNameGetsTheDefaultDomainUnlessItHasTwoDots() {
        // A name without dots gets "." plus the domain appended.
        assertEquals("fs.eng.example.com", processor.getFQHostName("fs", "eng.example.com"));
        // A leading dot on the domain is not doubled. fs.eng has only one dot, so it is still
        // completed.
        assertEquals("fs.eng.eng.example.com", processor.getFQHostName("fs.eng", ".eng.example.com"));
        // A name with two dots counts as fully qualified, and the default domain is ignored.
        assertEquals("fs.eng.example.com", processor.getFQHostName("fs.eng.example.com", "other.org"));
        // Spaces around the name are trimmed, and a blank domain adds nothing.
        assertEquals("fs", processor.getFQHostName(" fs ", " "));
    }
}
