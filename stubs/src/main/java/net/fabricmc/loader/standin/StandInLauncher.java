// Stand-in for Fabric Loader's start-up (mod discovery, Mixin boot, entrypoints), written for this mod's tests and example; not the real class.
package net.fabricmc.loader.standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Starts the mods on the class path. Mixin boots when {@link TransformingClassLoader} defines its first class (so no target can be
 * loaded before the mixins apply); {@link #launch()} then runs every {@code main} entrypoint once.
 */
public final class StandInLauncher {
    private static final Object BOOT_LOCK = new Object();
    private static volatile IMixinTransformer transformer;
    private static Thread bootThread;
    private static RuntimeException bootFailure;
    private static boolean launched;

    /** Boots Mixin (if not yet), then creates each mod's {@code main} entrypoints in the transforming loader and initialises them. */
    public static synchronized void launch() {
        if (launched) return;
        launched = true;
        boot();
        TransformingClassLoader loader = TransformingClassLoader.get();
        for (JsonObject mod : mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    ((ModInitializer) Class.forName(name, true, loader).getDeclaredConstructor().newInstance()).onInitialize();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name + " of mod " + mod.get("id"), e);
                }
            }
        }
    }

    /** Mixin's class transformation, used by the transforming loader; boots Mixin on first use. */
    static byte[] transform(String name, byte[] bytes) {
        IMixinTransformer t = transformer != null ? transformer : boot();
        if (t == null) return bytes; // a class needed while Mixin itself boots
        byte[] out = t.transformClassBytes(name, name, bytes);
        return out != null ? out : bytes;
    }

    private static IMixinTransformer boot() {
        synchronized (BOOT_LOCK) {
            if (transformer != null || bootThread == Thread.currentThread()) return transformer;
            if (bootFailure != null) throw bootFailure;
            bootThread = Thread.currentThread();
            try {
                if (System.getProperty("mixin.service") == null) System.setProperty("mixin.service", StandInMixinService.class.getName());
                MixinBootstrap.init();
                MixinEnvironment environment = MixinEnvironment.getDefaultEnvironment();
                environment.setSide(MixinEnvironment.Side.SERVER);
                environment.setOption(MixinEnvironment.Option.DISABLE_REFMAP, true);
                for (JsonObject mod : mods()) {
                    if (!mod.has("mixins")) continue;
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                    }
                }
                StandInMixinService service = (StandInMixinService) MixinService.getService();
                IMixinTransformer created = service.createTransformer();
                service.enterDefaultPhase();
                transformer = created;
                return created;
            } catch (RuntimeException | Error e) {
                bootFailure = new IllegalStateException("Mixin start-up failed", e);
                throw bootFailure;
            } finally {
                bootThread = null;
            }
        }
    }

    /** Every fabric.mod.json on the class path. */
    private static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(StandInLauncher.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }
}
