/*
 * Holds one VPN profile's settings as public fields. ConfigParser fills them from a config, and
 * ProfileManager writes the whole object to a file with Java serialization and reads it back on
 * start. The fixed serialVersionUID keeps stored files readable while fields stay compatible.
 * Because mUuid is serialized, a reloaded profile keeps the UUID that names its file.
 */
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

import java.io.Serializable;
import java.util.UUID;

/** One VPN profile, as parsed from an .ovpn config; stored serialized by ProfileManager. */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * ConfigParser puts this marker before each inline block body that it stores in the CA,
     * certificate and key filename fields.
     */
    public static final String INLINE_TAG = "[[INLINE]]";
    public static final int TYPE_CERTIFICATES = 1;
    public static final int X509_VERIFY_TLSREMOTE_RDN = 3;

    // Private, so that profiles made from the same file compare equal in
    // ProBotProfileTuning.matchesShippedSettings.
    private final UUID mUuid = UUID.randomUUID();
    /**
     * Holds newline-terminated entries from addChangeLogEntry, so one call with "x" gives "x\n".
     */
    public String changesLog = "";
    public String mName;
    public String mProfileCreator;
    public boolean mUserEditable = true;
    public Connection[] mConnections = new Connection[0];
    public boolean mUseLzo;
    public int mAuthenticationType;
    public boolean mExpectTLSCert;
    public boolean mCheckRemoteCN;
    public int mX509AuthType;
    public String mRemoteCN;
    public boolean mCheckPeerFingerprint;
    public String mPeerFingerPrints;
    public boolean mBlockUnusedAddressFamilies = true;
    public boolean mAllowAppVpnBypass;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mCustomConfigOptions;
    public boolean mUseCustomConfig;
    public String mConnectRetryMaxTime;
    public boolean mPersistTun;
    public boolean profileDeleted;

    public String getUUIDString() {
        return mUuid.toString();
    }

    public String getName() {
        return mName;
    }

    public void addChangeLogEntry(String entry) {
        changesLog += entry + "\n";
    }
}
