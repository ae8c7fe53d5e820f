/*
 * Turns config text into a VpnProfile in two steps. parseConfig sorts trimmed lines into plain
 * directives and tagged inline blocks. convertProfile then reads the directives twice: first for
 * the proto default, then for remotes and known options, keeping unknown directives as custom
 * config text. parseConfig must run first, and repeated calls add to the same collections.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads an OpenVPN client config (.ovpn) and turns it into a VpnProfile. */
public class ConfigParser {
    /**
     * Trimmed directive lines in file order, without blank lines, comments or inline blocks.
     */
    private final List<String> directives = new ArrayList<>();
    /**
     * Maps a tag to its block body; a second block with the same tag replaces the first.
     */
    private final Map<String, String> inlineBlocks = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Only lines that start with # or ; are skipped; text after a directive stays part of
            // it.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                // Block lines keep their own whitespace and each gets a newline, so "<key>", "x",
                // "</key>" stores "x\n"; only the closing tag is compared trimmed.
                while ((line = in.readLine()) != null && !line.trim().equals("</" + tag + ">")) {
                    block.append(line).append('\n');
                }
                // Reaching the end before the closing tag fails, and whatever was collected before
                // stays.
                if (line == null) throw new IOException("<" + tag + "> is not closed");
                inlineBlocks.put(tag, block.toString());
            } else {
                directives.add(line);
            }
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        String proto = "udp";
        for (String line : directives) {
            String[] args = line.split("\\s+");
            // The last proto line wins and applies to every remote wherever it stands, so "remote
            // a" written before "proto tcp-client" still gets TCP.
            if (args[0].equals("proto") && args.length > 1) proto = args[1];
        }
        List<Connection> connections = new ArrayList<>();
        List<String> custom = new ArrayList<>();
        for (String line : directives) {
            String[] args = line.split("\\s+");
            switch (args[0]) {
                case "proto":
                    break;
                case "remote":
                    Connection connection = new Connection();
                    connection.mServerName = args[1];
                    connection.mServerPort = args.length > 2 ? args[2] : "1194";
                    String remoteProto = args.length > 3 ? args[3] : proto;
                    // Only the exact words tcp and tcp-client select TCP; udp or any other word
                    // gives UDP.
                    connection.mUseUdp = !remoteProto.equals("tcp") && !remoteProto.equals("tcp-client");
                    connections.add(connection);
                    break;
                case "remote-cert-tls":
                    profile.mExpectTLSCert = args.length > 1 && args[1].equals("server");
                    break;
                case "verify-x509-name":
                    profile.mCheckRemoteCN = true;
                    profile.mRemoteCN = args[1];
                    // Without the name type, mX509AuthType keeps its default of 0.
                    if (args.length > 2 && args[2].equals("name")) {
                        profile.mX509AuthType = VpnProfile.X509_VERIFY_TLSREMOTE_RDN;
                    }
                    break;
                case "comp-lzo":
                    profile.mUseLzo = true;
                    break;
                case "peer-fingerprint":
                    profile.mCheckPeerFingerprint = true;
                    profile.mPeerFingerPrints = args[1];
                    break;
                default:
                    // Unknown directives keep their text and order and are joined below with
                    // newlines, with no trailing one.
                    custom.add(line);
            }
        }
        // Checked after all lines, so a config holding only proto and other directives fails here.
        if (connections.isEmpty()) throw new IllegalArgumentException("config has no remote");
        profile.mConnections = connections.toArray(new Connection[0]);
        profile.mCaFilename = inline("ca");
        profile.mClientCertFilename = inline("cert");
        profile.mClientKeyFilename = inline("key");
        // Certificate authentication needs both an inline cert and an inline key; otherwise the
        // type stays 0.
        if (profile.mClientCertFilename != null && profile.mClientKeyFilename != null) {
            profile.mAuthenticationType = VpnProfile.TYPE_CERTIFICATES;
        }
        profile.mUseCustomConfig = !custom.isEmpty();
        profile.mCustomConfigOptions = String.join("\n", custom);
        return profile;
    }

    private String inline(String tag) {
        String block = inlineBlocks.get(tag);
        return block == null ? null : VpnProfile.INLINE_TAG + block;
    }
}
