package vptw;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Every hook in one place; each delegates to the class that does the real work.
 * Every body catches everything, so a failing hook never breaks the method it patched.
 */
public final class TLPatches
{
    /** After Viewpoint's per-frame scene snapshot: hands the scene state to TLFeed. */
    @Patch(className = "viewpoint.FP", methodName = "snapshot")
    public static class SceneFeed
    {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object frame, @Patch.Argument(1) Object cell,
                @Patch.Argument(2) Object player)
        {
            // The empty catch drops the throwable without logging; a failing delegate simply stops
            // contributing.
            try { TLFeed.frame(frame, cell, player); } catch (Throwable t) {}
        }
    }

    /** After the flashlight shadow is aimed: passes the rig and its direction to TLRig. */
    @Patch(className = "viewpoint.render.FlashShadow", methodName = "aim")
    public static class FlashAim
    {
        @Patch.OnExit
        public static void exit(@Patch.This Object rig, @Patch.Argument(0) Object frameContext)
        {
            try { TLRig.aim(rig, frameContext); } catch (Throwable t) {}
        }
    }

    /** After the flashlight shadow is written: lets TLRig tint the beam. */
    @Patch(className = "viewpoint.render.FlashShadow", methodName = "write")
    public static class FlashColour
    {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object lit)
        {
            try { TLRig.tintBeam(lit); } catch (Throwable t) {}
        }
    }

    /** After the sky's hour angle is computed: hands the season, time of day and result to TWDay. */
    @Patch(className = "viewpoint.environment.SkyBodies", methodName = "hourAngle")
    public static class GameDay
    {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object season, @Patch.Argument(1) double timeOfDay,
                @Patch.Return(readOnly = false) double ha)
        {
            // With readOnly = false, assigning ha replaces hourAngle's return value. If TWDay
            // throws, ha keeps the original result.
            try { ha = TWDay.hourAngle(season, timeOfDay, ha); } catch (Throwable t) {}
        }
    }

    /** Start of a drawn frame: advances the meter's frame counter. */
    @Patch(className = "viewpoint.SceneDrawer", methodName = "drawFrame")
    public static class DrawnFrame
    {
        /**
         * Runs on entry so the counter moves before this frame's composite, letting measure() tell
         * frames apart.
         */
        @Patch.OnEnter
        public static void enter()
        {
            try { TLMeter.frameBegin(); } catch (Throwable t) {}
        }
    }

    /** Before the post pass composites: measures the frame and advances the eye. */
    @Patch(className = "viewpoint.render.PostPass", methodName = "composite")
    public static class LightMeter
    {
        @Patch.OnEnter
        public static void enter()
        {
            // measure() catches its own throwables and disables the meter. This catch only covers
            // anything that still escapes.
            try { TLMeter.measure(); } catch (Throwable t) {}
        }
    }

    /** After Viewpoint's frame uniforms are set: publishes our own values alongside. */
    @Patch(className = "viewpoint.render.FrameUniforms", methodName = "set")
    public static class Uniforms
    {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object block)
        {
            try { TLShaderApi.publish(block); } catch (Throwable t) {}
        }
    }

    /** A weapon is fired: tells TLRig who fired. */
    @Patch(className = "zombie.CombatManager", methodName = "fireWeapon")
    public static class Shot
    {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(1) Object actor)
        {
            // The actor is fireWeapon's second argument, index 1.
            try { TLRig.shot(actor); } catch (Throwable t) {}
        }
    }

    /** A model draw is queued: hands the model and its input to TLHand. */
    @Patch(className = "viewpoint.render.ModelDraws", methodName = "add")
    public static class ModelDrawn
    {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(1) Object model, @Patch.Argument(3) Object input)
        {
            // Only the arguments at indexes 1 and 3 are handed over.
            try { TLHand.drawn(model, input); } catch (Throwable t) {}
        }
    }

    /** After a character's torch info is set: hands it to TLReal. */
    @Patch(className = "zombie.characters.IsoGameCharacter$TorchInfo", methodName = "set")
    public static class GameTorch
    {
        @Patch.OnExit
        public static void exit(@Patch.This Object info, @Patch.Argument(0) Object def)
        {
            try { TLReal.torch(info, def); } catch (Throwable t) {}
        }
    }

    /** After a headlight's reach is computed: hands it to TLReal. */
    @Patch(className = "viewpoint.light.Headlights", methodName = "reach")
    public static class HeadlightReach
    {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object lit, @Patch.Return(readOnly = false) float reach)
        {
            // Assigning reach replaces the method's result; a throw leaves the original reach.
            try { reach = TLReal.headReach(lit, reach); } catch (Throwable t) {}
        }
    }

    /** After the headlights snapshot: hands it to TLReal. */
    @Patch(className = "viewpoint.light.Headlights", methodName = "snapshot")
    public static class HeadlightBrightness
    {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object headlights)
        {
            try { TLReal.headlights(headlights); } catch (Throwable t) {}
        }
    }

    /** After a light's distance is computed: hands its inputs and result to TLLampReach. */
    @Patch(className = "viewpoint.light.Lights", methodName = "distance")
    public static class LampReach
    {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) float beam, @Patch.Argument(1) float radius,
                @Patch.Argument(2) int zombie, @Patch.Argument(3) Object source,
                @Patch.Return(readOnly = false) float view)
        {
            try {
                // Assigning view replaces the computed distance; a throw leaves it unchanged.
                view = TLLampReach.distance(beam, radius, zombie, source, view);
            } catch (Throwable t) {}
        }
    }

    /** Brackets the lights snapshot for TLLampOrder. */
    @Patch(className = "viewpoint.light.Lights", methodName = "snapshot")
    public static class LampSnapshot
    {
        /**
         * begin runs on entry and end on exit, bracketing one snapshot call with the same source
         * argument.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object source)
        {
            try { TLLampOrder.begin(source); } catch (Throwable t) {}
        }

        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object source)
        {
            try { TLLampOrder.end(source); } catch (Throwable t) {}
        }
    }

    /** Before shadow casters are chosen: hands the ranked count to TLLampOrder. */
    @Patch(className = "viewpoint.light.Lights", methodName = "shadows")
    public static class LampRanks
    {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) int rankedSources)
        {
            try { TLLampOrder.ranked(rankedSources); } catch (Throwable t) {}
        }
    }

    /** After the registered light count is returned: hands it to TLLampOrder. */
    @Patch(className = "viewpoint.light.Lights", methodName = "registered")
    public static class LampCandidates
    {
        @Patch.OnExit
        public static void exit(@Patch.Return int count)
        {
            // The return is only observed here; the count is not changed.
            try { TLLampOrder.registered(count); } catch (Throwable t) {}
        }
    }

    /** After a light source is registered: hands all its arguments to TLLampOrder. */
    @Patch(className = "viewpoint.light.SourceRegister", methodName = "on")
    public static class LampList
    {
        @Patch.OnExit
        public static void exit(@Patch.AllArguments Object[] arguments)
        {
            // The whole argument array is passed on, whatever the method's signature.
            try { TLLampOrder.listed(arguments); } catch (Throwable t) {}
        }
    }

    /**
     * Holds only static hook classes and is never instantiated.
     */
    private TLPatches() {}
}
