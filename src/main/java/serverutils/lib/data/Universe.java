/*
 * The mod's data for one world: its UUID, the teams with their claims and the players it has seen,
 * kept in serverutilities/universe.json in the world folder. Admins edit teams and claims there.
 */
package serverutils.lib.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.DimensionManager;

import serverutils.ServerUtilities;
import serverutils.data.ClaimedChunks;
import serverutils.lib.util.ServerUtils;

/**
 * Gson saves only the non-transient fields uuid, teams and players; server and file are set again
 * after each load.
 */
public class Universe {

    /**
     * Pretty printing keeps universe.json readable for the admins who edit it by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null while no world is loaded; loaded() and get() read it.
     */
    private static Universe instance;

    public transient MinecraftServer server;
    private transient File file;
    private UUID uuid;
    private List<ForgeTeam> teams = new ArrayList<>();
    private List<ForgePlayer> players = new ArrayList<>();

    public static boolean loaded() {
        return instance != null;
    }

    public static Universe get() {
        return instance;
    }

    public static void load(MinecraftServer server) {
        // Resolved from the current save root, so each world has its own file.
        final File file = new File(DimensionManager.getCurrentSaveRootDirectory(), "serverutilities/universe.json");
        // With no file, a fresh universe with empty team and player lists is used.
        Universe universe = new Universe();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                universe = GSON.fromJson(reader, Universe.class);
            } catch (IOException e) {
                // A read failure stops the start instead of going on with empty data that unload
                // would then save over the file.
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
        universe.server = server;
        universe.file = file;
        // A new universe gets a random UUID once; the next save stores it, so later loads keep it.
        if (universe.uuid == null) {
            universe.uuid = UUID.randomUUID();
        }
        // A fresh ClaimedChunks per load; claims are only queued here and appear in
        // getAllClaimedPositions after processQueue runs.
        ClaimedChunks.instance = new ClaimedChunks();
        for (ForgeTeam team : universe.teams) {
            team.claims.forEach(ClaimedChunks.instance::queueClaim);
        }
        for (ForgePlayer player : universe.players) {
            // An unknown or null team id leaves team null, since getTeam finds no id equal to it.
            player.team = universe.getTeam(player.teamId);
        }
        // Published last, so loaded() stays false until claims and team links are set up.
        instance = universe;
        ServerUtilities.LOGGER.info("Loaded universe {}", universe.uuid);
    }

    public static void unload() {
        if (instance != null) {
            // Saved before the instance is cleared, because save needs its file and data.
            instance.save();
            instance = null;
            ClaimedChunks.instance = null;
        }
    }

    public UUID getUUID() {
        return uuid;
    }

    public Collection<ForgePlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ForgePlayer getPlayer(EntityPlayerMP player) {
        for (ForgePlayer p : players) {
            // Linear search by UUID over every known player.
            if (p.uuid.equals(player.func_110124_au())) {
                return p;
            }
        }
        return null;
    }

    @Nullable
    private ForgeTeam getTeam(@Nullable String id) {
        for (ForgeTeam team : teams) {
            if (team.id.equals(id)) {
                return team;
            }
        }
        return null;
    }

    public void onPlayerLoggedIn(EntityPlayerMP player) {
        // Fake players are never added to the player list.
        if (ServerUtils.isFake(player)) {
            return;
        }
        // A first login appends a new entry; the name is refreshed on every login, so renames are
        // followed.
        ForgePlayer p = getPlayer(player);
        if (p == null) {
            p = new ForgePlayer();
            p.uuid = player.func_110124_au();
            players.add(p);
        }
        p.name = player.func_70005_c_();
    }

    /** Writes the data now, so that a backup taken next holds it. */
    public void saveForBackup() {
        save();
    }

    private void save() {
        try {
            // Creates the serverutilities folder when the world has none yet.
            Files.createDirectories(file.getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // Errors are logged, not thrown, so unload still clears both instances after a failed
            // save.
            ServerUtilities.LOGGER.error("Could not save {}", file, e);
        }
    }
}
