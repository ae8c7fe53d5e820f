package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ProBotProfileTuning {
// Fields ignored when comparing a profile against its shipped settings.
private static final Set<String> METADATA = new HashSet<>(Arrays.asList(
        "mName", "mVersion", "mLastUsed", "mCreationDate", "changesLog", "importedProfileHash"));
private ProBotProfileTuning() {}
public static void apply(VpnProfile p) {
    for (Connection c : p.mConnections) c.mConnectTimeout = 12;
    p.mConnectRetryMaxTime = "15";
    p.mPersistTun = true;
    p.mUseCustomConfig = true;
    String cfg = p.mCustomConfigOptions == null ? "" : p.mCustomConfigOptions.trim();
    if (!Arrays.asList(cfg.split("\\r?\\n")).contains("socket-flags TCP_NODELAY"))
        p.mCustomConfigOptions = cfg + "\nsocket-flags TCP_NODELAY\n";
}
public static boolean matchesShippedSettings(VpnProfile a, VpnProfile b) {
    try {
        for (Field f : VpnProfile.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())
                    || METADATA.contains(f.getName())) continue;
            if (f.getName().equals("mConnections")) {
                if (a.mConnections.length != b.mConnections.length) return false;
                for (int i = 0; i < a.mConnections.length; i++) {
                    for (Field cf : Connection.class.getFields()) {
                        if (Modifier.isStatic(cf.getModifiers())) continue;
                        if (!Objects.equals(cf.get(a.mConnections[i]), cf.get(b.mConnections[i]))) return false;
                    }
                }
            } else if (!Objects.equals(f.get(a), f.get(b))) return false;
        }
        return !a.profileDeleted;
    } catch (ReflectiveOperationException | NullPointerException e) {
        return false;
    }
}
}
