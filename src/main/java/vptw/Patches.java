package vptw;

import java.nio.ByteBuffer;
import java.util.Map;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * ZombieBuddy patches, in one place. The bodies pass into the mod's own code; most of them
 * swallow any failure so a broken hook cannot break the patched method.
 *
 * <p>The patched classes are optional dependencies, so they are named by string only.
 */
public final class Patches {
    private Patches() {
    }

    /**
     * Assigning to source replaces Shaders.read's return value. If the inject throws, the source
     * is left as read.
     */
    @Patch(className = "viewpoint.platform.Shaders", methodName = "read")
    public static class LightShader {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) String name,
                @Patch.AllArguments Object[] args,
                @Patch.Return(readOnly = false) String source) {
            try {
                // All arguments are passed through, not only the name.
                source = TWLightInject.inject(name, args, source);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Snow shader code for the shader sources Viewpoint reads. */
    @Patch(className = "viewpoint.platform.Shaders", methodName = "read")
    public static class SnowShader {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) String name,
                @Patch.Return(readOnly = false) String source) {
            try {
                source = SnowInject.inject(name, source);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Overlong strings in {@code StringUTF.load}: {@link SaveFix#overlong} decides whether the
     * original load is skipped, and when no string came back the buffer is read by the mod.
     */
    @Patch(className = "zombie.GameWindow$StringUTF", methodName = "load")
    public static class LongStrings {
        /**
         * Returning true skips the original load, which leaves the return null so the exit hook
         * reads the buffer. These two hooks are not wrapped, so a throw from SaveFix reaches
         * load's caller.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) ByteBuffer buf) {
            return SaveFix.overlong(buf);
        }

        @Patch.OnExit
        public static void exit(@Patch.Argument(0) ByteBuffer buf,
                                @Patch.Return(readOnly = false) String name) {
            // A null from the original load itself also hands the buffer to SaveFix.read.
            if (name == null) name = SaveFix.read(buf);
        }
    }

    /** Feed Viewpoint's atmosphere updates to the storm and the twilight. */
    @Patch(className = "viewpoint.environment.Atmosphere", methodName = "apply")
    public static class WeatherFeed {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object atmosphere) {
            // Separate try blocks let the twilight update run even when the storm feed throws.
            try {
                vptw.Storm.feed(atmosphere);
            } catch (Throwable ignored) {
            }
            try {
                vptw.TWDay.twilight(atmosphere);
            } catch (Throwable ignored) {
            }
        }
    }

    /** World flash: Viewpoint's daylight snapshot, handed to the strikes. */
    @Patch(className = "viewpoint.light.Daylight", methodName = "snapshot")
    public static class WorldFlash {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object daylight) {
            try {
                vptw.Strikes.daylight(daylight);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Strike sync: record each thunder event the storm queues. */
    @Patch(className = "zombie.iso.weather.ThunderStorm", methodName = "enqueueThunderEvent")
    public static class StrikeRecord {
        /**
         * This runs on entry, so the strike is recorded from the arguments before the storm queues
         * it.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) int segX, @Patch.Argument(1) int segY,
                @Patch.Argument(2) boolean cloudFlash, @Patch.Argument(3) boolean worldFlash,
                @Patch.Argument(4) boolean isFar) {
            try {
                vptw.Strikes.thunderEvent(segX, segY, cloudFlash, worldFlash, isFar);
            } catch (Throwable ignored) {
            }
        }
    }

    /** A thunder sound the vanilla storm is about to play. */
    @Patch(className = "zombie.iso.weather.ThunderStorm", methodName = "noise")
    public static class ThunderClap {
        /**
         * This runs on entry, before the vanilla storm plays the sound.
         */
        @Patch.OnEnter
        public static void enter(@Patch.This Object storm, @Patch.Argument(0) String soundName) {
            try {
                vptw.Thunder.vanillaNoise(storm, soundName);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Publish the mod's shader values alongside Viewpoint's frame uniforms. */
    @Patch(className = "viewpoint.render.FrameUniforms", methodName = "set")
    public static class Uniforms {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object buf) {
            try {
                vptw.ShaderApi.publish(buf);
            } catch (Throwable ignored) {
            }
        }
    }

    /** The weather veil, drawn when Viewpoint's weather pass draws its overlay. */
    @Patch(className = "viewpoint.render.WeatherPass", methodName = "overlay")
    public static class HorizonWeather {
        @Patch.OnEnter
        public static void enter() {
            try {
                vptw.WeatherVeil.atOverlay();
            } catch (Throwable ignored) {
            }
        }
    }

    /** The ambient weather details, drawn after Viewpoint's world renderer draws its weather. */
    @Patch(className = "viewpoint.render.WorldRenderer", methodName = "drawWeather")
    public static class Details {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object frame, @Patch.Argument(1) float playerX,
                @Patch.Argument(2) float playerY, @Patch.Argument(3) float playerZ) {
            try {
                vptw.AmbientDraw.draw(frame, playerX, playerY, playerZ);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Vehicle glass: note each vehicle material added. */
    @Patch(className = "viewpoint.render.VehicleMaterials", methodName = "add")
    public static class GlassMaterial {
        @Patch.OnExit
        public static void exit(@Patch.This Object list, @Patch.Return int index) {
            try {
                vptw.VehicleGlass.materialAdded(list, index);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Vehicle glass: per-draw handling of a vehicle material. */
    @Patch(className = "viewpoint.render.VehiclePass", methodName = "material")
    public static class GlassDraw {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object frame, @Patch.Argument(1) Object material,
                @Patch.Argument(2) int slot) {
            try {
                vptw.VehicleGlass.perDraw(frame, material, slot);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Vehicle glass: bracket the capture of a vehicle model. */
    @Patch(className = "viewpoint.models.VehicleCapture", methodName = "capture")
    public static class GlassCapture {
        /**
         * Only arguments 0 and 2 are taken. The exit hook has no onThrowable, unlike
         * PlayerCapture's.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object model, @Patch.Argument(2) Object wmo) {
            try {
                vptw.VehicleGlass.captureEnter(model, wmo);
            } catch (Throwable ignored) {
            }
        }

        @Patch.OnExit
        public static void exit() {
            try {
                vptw.VehicleGlass.captureExit();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Player snow: bracket the capture of a model, also when the capture throws. */
    @Patch(className = "viewpoint.models.ModelCapture", methodName = "capture")
    public static class PlayerCapture {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object model, @Patch.Argument(2) Object wmo) {
            try {
                PlayerSnow.captureEnter(model, wmo);
            } catch (Throwable ignored) {
            }
        }

        /**
         * onThrowable makes captureExit run when capture throws as well, so captureEnter is always
         * paired with it.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit(@Patch.Argument(0) Object model) {
            try {
                PlayerSnow.captureExit(model);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Vehicle glass shader code for the shader sources Viewpoint reads. */
    @Patch(className = "viewpoint.platform.Shaders", methodName = "read")
    public static class GlassShader {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) String name,
                @Patch.Return(readOnly = false) String source) {
            try {
                source = vptw.VehicleGlass.inject(name, source);
            } catch (Throwable ignored) {
            }
        }

    }

    /** Drop packs already installed for Viewpoint from the Iris packs it reports as left out. */
    @Patch(className = "viewpoint.platform.IrisPacks", methodName = "leftOut")
    public static class IrisLeftOut {
        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) Map<String, String> leftOut) {
            try {
                // The reported map is replaced by a filtered copy. If filtering throws,
                // Viewpoint's own map is returned unchanged.
                leftOut = vptw.PackInstaller.withoutViewpointPacks(leftOut);
            } catch (Throwable ignored) {
            }
        }
    }
}
