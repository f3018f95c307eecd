// Stand-in for the Votifier plugin: the `vote` verb fires a VotifierEvent as a vote from a voting site would.
package stubs.plugins;

import java.util.Arrays;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import stubs.paper.Out;
import stubs.paper.StandInServer;

/** The plugin named {@code Votifier}. */
public final class VotifierStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        StandInServer.verb("vote", args -> {
            if (args.length < 2) {
                Out.line("Usage: vote <name> <service>");
                return;
            }
            String name = args[0], service = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            Runnable fire = () -> {
                getLogger().info("vote from " + name + " on " + service);
                Bukkit.getPluginManager().callEvent(new VotifierEvent(new Vote(name, service)));
            };
            if (Bukkit.isPrimaryThread()) fire.run();
            else Bukkit.getScheduler().runTask(this, fire);
        });
    }
}
