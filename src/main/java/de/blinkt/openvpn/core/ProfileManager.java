/*
 * Keeps the process's profiles in memory behind a lazily created singleton, keyed by UUID in
 * insertion order. The constructor loads each UUID listed in the "vpnlist" preferences from its
 * file "<uuid>.vp". addProfile changes memory only, so a profile survives a restart only after
 * saveProfile writes its file and saveProfileList records its UUID. The UUIDs are stored as a set,
 * so the reload order need not match the order in which profiles were added.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** The profiles of this process, each kept serialized in the app's files as UUID.vp. */
public class ProfileManager {
    private static final String PROFILE_LIST = "vpnlist";
    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(Context context) {
        for (String uuid : listPreferences(context).getStringSet(PROFILE_LIST, Collections.emptySet())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                addProfile((VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                // A missing or unreadable file is logged and skipped, and the remaining UUIDs
                // still load.
                VpnStatus.logException("Loading VPN profile " + uuid, e);
            }
        }
    }

    public static synchronized ProfileManager getInstance(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        if (instance == null) instance = new ProfileManager(context.getApplicationContext());
        return instance;
    }

    private static SharedPreferences listPreferences(Context context) {
        return context.getSharedPreferences(PROFILE_LIST, Context.MODE_PRIVATE);
    }

    public Collection<VpnProfile> getProfiles() {
        // This is a live view of the map: removing from it removes the profile from the manager,
        // as ProBotProfileSeederTest does.
        return profiles.values();
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.getName())) return profile;
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        // Because profiles are keyed by UUID, adding the same profile again replaces it and keeps
        // its original position.
        profiles.put(profile.getUUIDString(), profile);
    }

    public static void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUIDString() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        }
    }

    public void saveProfileList(Context context) {
        listPreferences(context).edit().putStringSet(PROFILE_LIST, new HashSet<>(profiles.keySet())).commit();
    }
}
