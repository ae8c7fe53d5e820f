package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ProBotServerSelection {
    public enum Mode { DEFAULT_OWNED, FASTEST, MANUAL }

    private ProBotServerSelection() {}

    public static List<String> displayOrder(String lastSelected, List<String> serverNames) {
        List<String> ordered = new ArrayList<>(serverNames);
        if (lastSelected != null && ordered.remove(lastSelected)) {
            ordered.add(0, lastSelected);
        }
        return ordered;
    }

    public static List<String> candidates(Mode mode, String manualName, String ownedName, List<String> serverNames) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (mode == Mode.MANUAL) {
            if (manualName != null) candidates.add(manualName);
            return new ArrayList<>(candidates);
        }
        if (mode == Mode.DEFAULT_OWNED && ownedName != null && serverNames.contains(ownedName)) {
            candidates.add(ownedName);
        }
        for (String serverName : serverNames) {
            if (serverName != null) candidates.add(serverName);
            if (candidates.size() >= 3) break;
        }
        return new ArrayList<>(candidates);
    }
}
