package com.wellevo.lithoform.block;

import com.wellevo.lithoform.Lithoform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dev-only screenshot automation. Enabled by starting the client with
 * {@code -Dlithoform.shots=<file>}; runs the file's non-blank lines in order:
 * <pre>
 * wait &lt;ticks&gt;              pause
 * ground &lt;n&gt;                teleport onto the ground below, n blocks up
 * /&lt;command&gt;                run it as a player command
 * &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;yaw&gt; &lt;pitch&gt; teleport there, settle, then capture &lt;name&gt;
 * &lt;name&gt;                    capture the screen as &lt;name&gt;.png
 * </pre>
 * Inert in normal play because no tick work happens without the property.
 * The client quits once every line has run.
 */
@Mod.EventBusSubscriber(modid = "lithoform", value = Dist.CLIENT)
public final class DevShots {
    /**
     * Read once at class load, so the property must be set on the command line; setting it later
     * has no effect.
     */
    private static final String SPEC = System.getProperty("lithoform.shots");
    /**
     * Ticks to wait after a positioned teleport before its capture, 400 unless overridden.
     */
    private static final int SETTLE = Integer.getInteger("lithoform.shotSettle", 400);

    private static List<String> lines;
    private static int index = 0;
    /**
     * Starts at 300 so the world has ticks to load before the first line runs.
     */
    private static int wait = 300;

    private DevShots() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (SPEC == null || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing runs until a player and level exist, so the script file is not read on the title
        // screen.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        try {
            if (lines == null) {
                lines = new ArrayList<>(Files.readAllLines(Path.of(SPEC)));
                lines.removeIf(String::isBlank);
            }
            // The countdown runs before any line, so a "wait 1" pauses for no extra tick. Once
            // index passes the line count, every later tick returns here.
            if (--wait > 0 || index > lines.size()) return;
            // Index equals the size only once: it is bumped past the size before quitting, so the
            // quit call runs a single time.
            if (index == lines.size()) {
                Lithoform.LOGGER.info("[lithoform] shots done");
                index++;
                mc.m_91395_();
                return;
            }
            String line = lines.get(index++).trim();
            if (line.startsWith("wait ")) {
                wait = Integer.parseInt(line.substring(5).trim());
            } else if (line.startsWith("ground ")) {
                // Teleport onto the highest solid or fluid block under the
                // player's XZ, skipping leaves and logs, plus N blocks.
                int off = Integer.parseInt(line.substring(7).trim());
                int x = mc.f_91074_.m_146903_(), z = mc.f_91074_.m_146907_();
                int y = mc.f_91073_.m_151558_() - 1;
                // Scans from one below the build height down to just above the minimum height. If
                // nothing matches, y ends at the minimum and the teleport lands just above it.
                for (; y > mc.f_91073_.m_141937_(); y--) {
                    var b = mc.f_91073_.m_8055_(new BlockPos(x, y, z));
                    // Air, leaves and logs are skipped. Anything else stops the scan if it is
                    // solid or holds fluid, so the player can land on water.
                    if (!b.m_60795_() && !b.m_204336_(BlockTags.f_13035_)
                            && !b.m_204336_(BlockTags.f_13106_)
                            && (b.m_280296_() || !b.m_60819_().m_76178_())) break;
                }
                mc.f_91074_.f_108617_.m_246623_(
                        String.format("tp @s %d %d %d", x, y + 1 + off, z));
                wait = 30;
            } else if (line.startsWith("/")) {
                mc.f_91074_.f_108617_.m_246623_(line.substring(1));
                wait = 20;
            } else {
                // Splitting on runs of spaces lets coordinates be aligned. Any multi-word line is
                // treated as a positioned shot and needs six fields, or the index error below ends
                // the run.
                String[] p = line.split(" +");
                if (p.length == 1) {
                    mc.f_91066_.f_92062_ = true; // hide the HUD
                    Screenshot.m_92295_(mc.f_91069_, p[0] + ".png", mc.m_91385_(),
                            msg -> Lithoform.LOGGER.info("[lithoform] shot {}", p[0]));
                    wait = 10;
                } else {
                    mc.f_91074_.f_108617_.m_246623_(
                            String.format("tp @s %s %s %s %s %s", p[1], p[2], p[3], p[4], p[5]));
                    // Re-inserts the bare name as the next line, so the capture runs through the
                    // single-name branch after the settle wait.
                    lines.add(index, p[0]);
                    wait = SETTLE;
                }
            }
        } catch (Exception e) {
            Lithoform.LOGGER.error("[lithoform] shots failed", e);
            // One less than the maximum keeps index + 1 from overflowing and skips the "done"
            // step, so a failed run logs and stops without quitting the client; a script that
            // could not be read is left empty, so it is not read again.
            index = Integer.MAX_VALUE - 1;
            if (lines == null) lines = List.of();
        }
    }
}
