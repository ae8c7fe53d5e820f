package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class ProBotProfileSeeder {
    static final int CATALOG_REVISION = 2;
    private static final String SEED_PREF = "probot_profiles_seeded_v2";
    private static final String OWNED_SEEDED_PREF = "probot_owned_profile_seeded_v2";
    private static final String REVISION_PREF = "probot_profile_catalog_revision";
    private static final String BASE_PROFILE_ASSET = "probot/lithuania.ovpn";
    private static final String OWNED_PROFILE_ASSET = "probot/owned-server.ovpn";
    private static final String MILATOR_SERVER_SHA256 = "FF:7E:EF:0A:E0:9F:43:D7:A0:1F:33:73:15:D0:77:6F:EE:A5:D2:A0:14:3B:90:FB:E3:4C:34:22:13:34:CC:A3";
    public static final String OWNED_PROFILE_NAME = "ProBot Server";

    private ProBotProfileSeeder() {
    }

    public static synchronized void seed(Context context) {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(context);
        if (prefs.getInt(REVISION_PREF, 0) >= CATALOG_REVISION) return;
        ProfileManager profileManager = ProfileManager.getInstance(context);
        if (prefs.getInt(REVISION_PREF, 0) >= 1) {
            seedOwnedProfile(context, prefs, profileManager);
            return;
        }
        String base;
        try {
            base = readBaseProfile(context);
        } catch (Exception e) {
            VpnStatus.logException("Reading ProBot VPN base profile", e);
            return;
        }
        boolean bootstrapClean = !prefs.getBoolean(SEED_PREF, false);
        boolean allSeeded = true;
        int added = 0;
        for (SeedProfile seed : SEED_PROFILES) {
            try {
                VpnProfile profile = createProfile(context, seed, base);
                VpnProfile existing = null;
                for (VpnProfile p : profileManager.getProfiles()) {
                    if (ProBotProfileTuning.matchesShippedSettings(p, profile)) {
                        existing = p;
                        break;
                    }
                }
                if (existing != null) {
                    ProBotProfileTuning.apply(existing);
                    existing.addChangeLogEntry("ProBot catalog revision " + CATALOG_REVISION);
                    ProfileManager.saveProfile(context, existing);
                } else if (bootstrapClean && profileManager.getProfileByName(seed.name) == null) {
                    ProBotProfileTuning.apply(profile);
                    profileManager.addProfile(profile);
                    ProfileManager.saveProfile(context, profile);
                    added++;
                }
            } catch (Exception e) {
                allSeeded = false;
                VpnStatus.logException("Seeding ProBot VPN profile " + seed.name, e);
            }
        }
        if (added > 0) {
            profileManager.saveProfileList(context);
        }
        if (allSeeded) {
            prefs.edit().putBoolean(SEED_PREF, true).putInt(REVISION_PREF, 1).putInt(SEED_PREF + "_count", SEED_PROFILES.length).putInt(SEED_PREF + "_added_last_run", added).commit();
        }
        if (allSeeded) seedOwnedProfile(context, prefs, profileManager);
    }

    private static void seedOwnedProfile(Context context, SharedPreferences preferences,
                                         ProfileManager manager) {
        try {
            if (!preferences.getBoolean(OWNED_SEEDED_PREF, false)) {
                VpnProfile ownedProfile = createOwnedProfile(context);
                boolean matchingUserProfileExists = false;
                for (VpnProfile profile : manager.getProfiles()) {
                    if (ProBotProfileTuning.matchesShippedSettings(profile, ownedProfile)) {
                        matchingUserProfileExists = true;
                        break;
                    }
                }
                if (!matchingUserProfileExists && manager.getProfileByName(OWNED_PROFILE_NAME) == null) {
                    manager.addProfile(ownedProfile);
                    ProfileManager.saveProfile(context, ownedProfile);
                    manager.saveProfileList(context);
                }
            }
            preferences.edit().putBoolean(OWNED_SEEDED_PREF, true).putInt(REVISION_PREF, CATALOG_REVISION).commit();
        } catch (Exception e) {
            VpnStatus.logError("ProBot owned profile could not be loaded; migration deferred");
        }
    }

    private static VpnProfile createOwnedProfile(Context context) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(readAsset(context, OWNED_PROFILE_ASSET)));
        VpnProfile profile = parser.convertProfile();
        profile.mName = OWNED_PROFILE_NAME;
        profile.mProfileCreator = context.getPackageName();
        profile.mUserEditable = true;
        if (profile.mConnections.length != 1
                || !"203.0.113.10".equals(profile.mConnections[0].mServerName)
                || !"1194".equals(profile.mConnections[0].mServerPort)
                || !profile.mConnections[0].mUseUdp
                || profile.mUseLzo
                || profile.mAuthenticationType != VpnProfile.TYPE_CERTIFICATES
                || !profile.mExpectTLSCert
                || !profile.mCheckRemoteCN
                || profile.mX509AuthType != VpnProfile.X509_VERIFY_TLSREMOTE_RDN
                || !"probot-vpn-203-0-113-10".equals(profile.mRemoteCN)
                || profile.mCheckPeerFingerprint
                || !profile.mBlockUnusedAddressFamilies
                || profile.mAllowAppVpnBypass
                || !hasInlinePem(profile.mCaFilename, "CERTIFICATE")
                || !hasInlinePem(profile.mClientCertFilename, "CERTIFICATE")
                || !hasInlinePem(profile.mClientKeyFilename, "PRIVATE KEY")
                || profile.mCustomConfigOptions != null && (profile.mCustomConfigOptions.contains("TCP_NODELAY") || Pattern.compile("(?m)^\\s*(compress|comp-lzo)(\\s|$)").matcher(profile.mCustomConfigOptions).find())) {
            throw new IllegalArgumentException("Invalid owned server profile contract");
        }
        return profile;
    }

    private static boolean hasInlinePem(String material, String type) {
        return material != null && material.startsWith(VpnProfile.INLINE_TAG)
                && material.contains("-----BEGIN " + type + "-----");
    }

    private static final class SeedProfile {
        final String name;
        final String remoteHost;
        final String remotePort;

        SeedProfile(String name, String remoteHost, String remotePort) {
            this.name = name;
            this.remoteHost = remoteHost;
            this.remotePort = remotePort;
        }
    }

    private static final SeedProfile[] SEED_PROFILES = new SeedProfile[]{
            new SeedProfile("Lithuania", "85.206.168.52", "443"),
            new SeedProfile("Romania", "p-ro1.urban-vpn.com", "443"),
            new SeedProfile("United Arab Emirates", "p-ae1.urban-vpn.com", "443"),
            new SeedProfile("Argentina", "p-ar1.urban-vpn.com", "443"),
            new SeedProfile("Austria", "p-at1.urban-vpn.com", "443"),
            new SeedProfile("Bulgaria", "p-bg1.urban-vpn.com", "443"),
            new SeedProfile("Belarus", "p-by1.urban-vpn.com", "443"),
            new SeedProfile("Canada (Calgary)", "p-ca5.urban-vpn.com", "443"),
            new SeedProfile("Canada (Montreal) R1", "p-ca6.urban-vpn.com", "443"),
            new SeedProfile("Canada (Toronto)", "p-ca1.urban-vpn.com", "443"),
            new SeedProfile("Canada (Vancouver)", "p-ca4.urban-vpn.com", "443"),
            new SeedProfile("Canada", "p-ca2.urban-vpn.com", "443"),
            new SeedProfile("China", "p-cn1.urban-vpn.com", "443"),
            new SeedProfile("Colombia", "p-co1.urban-vpn.com", "443"),
            new SeedProfile("Cyprus", "p-cy1.urban-vpn.com", "443"),
            new SeedProfile("Estonia", "p-ee1.urban-vpn.com", "443"),
            new SeedProfile("Croatia", "p-hr1.urban-vpn.com", "443"),
            new SeedProfile("Indonesia", "p-id1.urban-vpn.com", "443"),
            new SeedProfile("Ireland", "p-ie1.urban-vpn.com", "443"),
            new SeedProfile("India (Punjab)", "p-in2.urban-vpn.com", "443"),
            new SeedProfile("Iceland", "p-is1.urban-vpn.com", "443"),
    };
    private static final Map<String, VpnProfile> SHIPPED = new HashMap<>();
    private static VpnProfile shippedOwned;

    private static VpnProfile createProfile(Context context, SeedProfile seed, String base) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(replaceRemote(base, seed.remoteHost, seed.remotePort)));
        VpnProfile profile = parser.convertProfile();
        profile.mName = seed.name;
        profile.mProfileCreator = context.getPackageName();
        profile.mUserEditable = true;
        // Pin the exact server certificate instead of verifying against a CA.
        profile.mCaFilename = "";
        profile.mCheckPeerFingerprint = true;
        profile.mPeerFingerPrints = MILATOR_SERVER_SHA256;
        return profile;
    }

    public static synchronized boolean isManagedProfile(Context context, VpnProfile profile) {
        if (profile == null || !context.getPackageName().equals(profile.mProfileCreator)
                || profile.profileDeleted) {
            return false;
        }
        if (isOwnedManagedProfile(context, profile)) return true;
        try {
            if (SHIPPED.isEmpty()) {
                String base = readBaseProfile(context);
                for (SeedProfile seed : SEED_PROFILES) {
                    VpnProfile shipped = createProfile(context, seed, base);
                    ProBotProfileTuning.apply(shipped);
                    SHIPPED.put(seed.name, shipped);
                }
            }
            for (VpnProfile shipped : SHIPPED.values()) {
                if (ProBotProfileTuning.matchesShippedSettings(profile, shipped)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean isOwnedManagedProfile(Context context, VpnProfile profile) {
        if (profile == null || !context.getPackageName().equals(profile.mProfileCreator) || profile.profileDeleted) {
            return false;
        }
        try {
            if (shippedOwned == null) shippedOwned = createOwnedProfile(context);
            return ProBotProfileTuning.matchesShippedSettings(profile, shippedOwned);
        } catch (Exception e) {
            return false;
        }
    }

    private static String readBaseProfile(Context context) throws Exception {
        return readAsset(context, BASE_PROFILE_ASSET);
    }

    private static String readAsset(Context context, String asset) throws Exception {
        StringBuilder profile = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                profile.append(line).append('\n');
            }
        }
        return profile.toString();
    }

    private static String replaceRemote(String base, String host, String port) {
        String[] lines = base.split("\\r?\\n", -1);
        StringBuilder profile = new StringBuilder(base.length() + host.length());
        boolean replaced = false;
        for (String line : lines) {
            if (!replaced && line.trim().startsWith("remote ")) {
                profile.append("remote ").append(host).append(' ').append(port);
                replaced = true;
            } else {
                profile.append(line);
            }
            profile.append('\n');
        }
        if (!replaced) throw new IllegalArgumentException("base profile has no remote line");
        return profile.toString();
    }
}
