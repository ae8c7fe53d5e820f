/*
 * Checks ProBotProfileSeeder on fresh and older installs. It covers which profiles seeding adds
 * and with what settings, and that seeding twice or across a restart keeps the same profiles. It
 * also checks that older catalogs are tuned without restoring deleted profiles, and when a profile
 * counts as managed. Finally it checks how ConfigParser handles proto, default ports and a missing
 * remote. setUp drops the singletons before each test.
 */
package de.blinkt.openvpn.core

import de.blinkt.openvpn.core.ProBotProfileSeeder.OWNED_PROFILE_NAME
import de.blinkt.openvpn.newProcess
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProBotProfileSeederTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each read fetches the current instance; after newProcess, manager is a
     * fresh ProfileManager loaded from disk.
     */
    private val preferences get() = Preferences.getDefaultSharedPreferences(context)
    private val manager get() = ProfileManager.getInstance(context)

    private fun profile(name: String) = manager.getProfileByName(name)!!

    @Before
    fun setUp() = newProcess()

    @Test
    fun freshInstallGetsTheCatalogAndTheOwnedServerOnce() {
        ProBotProfileSeeder.seed(context)
        // The test expects 22 profiles, the catalog plus the owned server.
        assertEquals(22, manager.profiles.size)
        val romania = profile("Romania")
        // Romania expects one TCP endpoint on port 443 with connect timeout 12, an empty CA field,
        // persistent tun and TCP_NODELAY ending its custom options; the owned server uses UDP and
        // no TCP_NODELAY.
        assertEquals("p-ro1.urban-vpn.com:443", romania.mConnections.single().let { "${it.mServerName}:${it.mServerPort}" })
        assertFalse(romania.mConnections[0].mUseUdp)
        assertEquals(12, romania.mConnections[0].mConnectTimeout)
        assertTrue(romania.mCheckPeerFingerprint && romania.mCaFilename.isEmpty() && romania.mPersistTun)
        assertTrue(romania.mCustomConfigOptions.endsWith("\nsocket-flags TCP_NODELAY\n"))
        val owned = profile(OWNED_PROFILE_NAME)
        assertTrue(owned.mConnections.single().mUseUdp)
        assertEquals("probot-vpn-203-0-113-10", owned.mRemoteCN)
        assertFalse(owned.mCustomConfigOptions.contains("TCP_NODELAY"))

        val uuids = manager.profiles.map { it.uuidString }
        // Seeding again must not add, replace or reorder anything, since the UUID lists are
        // compared element by element.
        ProBotProfileSeeder.seed(context)
        assertEquals(uuids, manager.profiles.map { it.uuidString })

        // After the simulated restart, profiles come back only from the saved files and list; the
        // set comparison allows a different order.
        newProcess()
        val restarted = manager.profiles.associateBy { it.uuidString }
        assertEquals(uuids.toSet(), restarted.keys)
        // The reloaded Romania must still match the in-memory one under matchesShippedSettings.
        assertTrue(ProBotProfileTuning.matchesShippedSettings(restarted.getValue(romania.uuidString), romania))
    }

    @Test
    fun installAtRevisionOneGetsOnlyTheOwnedServer() {
        // A stored catalog revision of 1 is expected to add only the owned server.
        preferences.edit().putInt("probot_profile_catalog_revision", 1).commit()
        ProBotProfileSeeder.seed(context)
        assertEquals(listOf(OWNED_PROFILE_NAME), manager.profiles.map { it.name })
    }

    @Test
    fun olderInstallIsTunedAndLoggedWithoutBringingProfilesBack() {
        ProBotProfileSeeder.seed(context)
        // Romania as it was before tuning, Lithuania removed by its user.
        val romania = profile("Romania").apply {
            mConnections[0].mConnectTimeout = 0
            mConnectRetryMaxTime = null
            mPersistTun = false
            mCustomConfigOptions = mCustomConfigOptions.removeSuffix("\nsocket-flags TCP_NODELAY\n")
        }
        // Removing through the live values view drops Lithuania from the manager, and clearing
        // both markers makes seed treat this as an older install.
        manager.profiles.remove(profile("Lithuania"))
        preferences.edit().remove("probot_profile_catalog_revision").remove("probot_owned_profile_seeded_v2").commit()

        ProBotProfileSeeder.seed(context)
        // Expects 21 profiles with Lithuania still gone, Romania tuned in place, and exactly one
        // changelog entry.
        assertEquals(21, manager.profiles.size)
        assertNull(manager.getProfileByName("Lithuania"))
        assertTrue(romania.mPersistTun && romania.mConnections[0].mConnectTimeout == 12)
        assertEquals("ProBot catalog revision 2\n", romania.changesLog)
    }

    @Test
    fun seededProfilesAreManagedUntilChanged() {
        ProBotProfileSeeder.seed(context)
        // Every freshly seeded profile counts as managed, but only the owned one counts as
        // owned-managed.
        assertTrue(manager.profiles.all { ProBotProfileSeeder.isManagedProfile(context, it) })
        assertTrue(ProBotProfileSeeder.isOwnedManagedProfile(context, profile(OWNED_PROFILE_NAME)))
        assertFalse(ProBotProfileSeeder.isOwnedManagedProfile(context, profile("Lithuania")))

        val edited = profile("Romania").apply { mConnections[0].mServerPort = "8443" }
        val foreign = profile("Austria").apply { mProfileCreator = "org.example.other" }
        val deleted = profile(OWNED_PROFILE_NAME).apply { profileDeleted = true }
        // A changed port, another creator or the deleted flag each end managed status.
        for (changed in listOf(edited, foreign, deleted)) {
            assertFalse(changed.name, ProBotProfileSeeder.isManagedProfile(context, changed))
        }
    }

    @Test
    fun parserTakesProtoAndPortDefaultsAndRefusesAConfigWithoutRemote() {
        fun parse(config: String) = ConfigParser().apply { parseConfig(StringReader(config)) }.convertProfile()
        // proto is read in a first pass, so tcp-client on the third line makes remote a TCP on
        // default port 1194, while b's own udp wins; verb 3 lands in the custom options.
        val profile = parse("remote a\nremote b 443 udp\nproto tcp-client\nverb 3\n")
        assertEquals(listOf("a:1194:false", "b:443:true"), profile.mConnections.map { "${it.mServerName}:${it.mServerPort}:${it.mUseUdp}" })
        assertEquals("verb 3", profile.mCustomConfigOptions)
        // A config without a remote line throws even though proto is given.
        assertThrows(IllegalArgumentException::class.java) { parse("client\nproto tcp\n") }
    }
}
