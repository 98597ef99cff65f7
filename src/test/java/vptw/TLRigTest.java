/*
 * Exercises the first-person flashlight. It checks where the held light's position is taken from
 * the item's bone, and which direction and colour reach light.frag's uFlash uniforms. It also
 * covers a weapon light aligned with the barrel and kicked by a shot, the fallback to Viewpoint's
 * eye for a model far away, and a worn head lamp. Each test starts with the player facing world
 * -x, a level first-person view and a reset VTLJ state. Teardown restores the held item and model,
 * the worn list and the facing.
 */
package vptw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import viewpoint.SceneDrawer;
import viewpoint.core.View;
import viewpoint.input.Look;
import viewpoint.platform.GlProgram;
import zombie.CombatManager;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.scripting.objects.ModelAttachment;

/** The flashlight rig, and the held light measured from the item model. */
class TLRigTest {
    /**
     * The held item and model as the host starts them; tests replace both, and teardown puts these
     * back.
     */
    private static final IsoPlayer P = Host.player();
    private static final InventoryItem TORCH = P.primaryHandItem;
    private static final ModelInstance HELD = P.primaryHandModel;

    @BeforeEach
    void stand() {
        Host.weather(0f, false, 15f, 0f, 0f);
        P.x = 100.5f;
        P.y = 100.5f;
        P.forwardX = -1f; // facing the way the camera looks: world -x
        P.forwardY = 0f;
        Look.yaw = 0f;
        Look.pitch = 0f;
        View.enabled = true;
        View.thirdPerson = false;
        Host.lua("VTLJ", "reset"); // the held light's profile and tint read afresh
    }

    @AfterEach
    void restore() {
        P.primaryHandItem = TORCH;
        P.primaryHandModel = HELD;
        // Empties the worn list, including any head lamp a test added.
        P.wornItems.clear();
        P.forwardX = 0f;
        P.forwardY = 1f;
        Host.defaults();
    }

    /**
     * Values of a light.frag uniform as GlProgram reports them.
     */
    static float[] lit(String uniform) {
        return GlProgram.named("light.frag").value(uniform);
    }

    /**
     * TLRig's beam direction as a vector, to compare with uFlashDir.
     */
    static float[] beam() {
        return new float[] {TLRig.beamDX, TLRig.beamDY, TLRig.beamDZ};
    }

    @Test
    void heldLightMeasuredWhereItsModelIsDrawn() {
        Host.run(0.2);
        assertEquals(Boolean.TRUE, Host.state("VTLJ").rawget("lightFromModel"));
        float[] at = new float[3];
        // The true return is asserted before the point written into at is compared.
        assertTrue(TLReal.position(SceneDrawer.frame.scene, TLReal.HAND, at));
        // the prop bone (-0.25, 0.7, 0.3) of a body drawn 1.5 times, mirrored, turned to face the view
        assertArrayEquals(new float[] {0.45f, 1.05f, -0.375f}, at, 1e-4f);
    }

    @Test
    void beamStartsAtTheHeldLightPointsAlongTheViewAndIsTinted() {
        Host.run(0.1);
        // Counted after a first run, so the later run must apply the rig itself.
        int applied = TLRig.applied;
        Host.run(0.2);
        assertTrue(TLRig.applied > applied);
        float[] hand = new float[3];
        TLReal.position(SceneDrawer.frame.scene, TLReal.HAND, hand);
        assertArrayEquals(hand, Arrays.copyOf(lit("uFlashPos"), 3), 1e-5f); // not Viewpoint's eye (0, 1.6, 0)
        // With yaw and pitch at zero, the beam lies along +x in the shader's space, and it matches
        // TLRig's own direction exactly.
        assertArrayEquals(new float[] {1f, 0f, 0f}, Arrays.copyOf(lit("uFlashDir"), 3), 0.01f);
        assertArrayEquals(beam(), Arrays.copyOf(lit("uFlashDir"), 3), 1e-6f);
        // the 2900 K torch's warm tint on Viewpoint's colour
        float k = SceneDrawer.frame.scene.spots.flashStrength;
        assertTrue(TLFeed.tintR > 1.05f && TLFeed.tintB < 0.9f);
        // Each channel is the flash strength times Viewpoint's own colour (the factors seen at the
        // end of the colour-temperature test), times the torch tint.
        assertArrayEquals(new float[] {k * TLFeed.tintR, k * 0.8235294f * TLFeed.tintG, k * 0.7058824f * TLFeed.tintB},
                lit("uFlashColor"), 1e-4f);
    }

    @Test
    void weaponLightFollowsTheBarrelAndAShotKicksIt() {
        HandWeapon gun = new HandWeapon("Base.Pistol");
        gun.torchCone = true;
        gun.lightStrength = 1.5f;
        gun.activeLight = new InventoryItem("Base.WeaponLight");
        gun.activeLight.activated = true;
        ModelInstance model = new ModelInstance();
        model.model = new Model();
        model.model.mesh.transform.rotateX(1.3f); // the barrel (the model's +y) forward and 15 degrees up
        model.parent = HELD.parent;
        model.parentBoneName = "Bip01_Prop1";
        model.attachments.put("muzzle", new ModelAttachment("muzzle"));
        P.primaryHandItem = gun;
        P.primaryHandModel = model;
        TLSettings.flashMotion = 0; // no sway, lag or kick
        Host.run(0.2);
        assertEquals("weapon", Host.state("VTLJ").rawget("lightMode"));
        assertTrue(TLHand.barrelOk);
        float[] barrel = {TLHand.barX, TLHand.barY, TLHand.barZ};
        assertArrayEquals(barrel, beam(), 1e-4f);
        // The model's rotation tilts the barrel up, so the beam's y must be clearly positive.
        assertTrue(barrel[1] > 0.2f, Arrays.toString(barrel));
        TLSettings.weaponAlign = false; // along the view instead
        Host.run(0.1);
        // With alignment off, the beam goes back to the view's +x.
        assertArrayEquals(new float[] {1f, 0f, 0f}, beam(), 1e-4f);
        // with the hand's motion on, a shot kicks the light up
        TLSettings.weaponAlign = true;
        TLSettings.flashMotion = 2;
        Host.run(0.3);
        // Sentinels that the first min and the first max replace.
        float rest = 90f, kicked = -90f;
        // Over 400 ms of frames at rest the lowest pitch offset is kept. After the shot the
        // highest of eight frames is kept, and it must beat the rest by 0.4 degrees.
        for (long end = System.nanoTime() + 400_000_000L; System.nanoTime() < end; ) {
            Host.run(0);
            rest = Math.min(rest, TLRig.offPitchDeg);
        }
        CombatManager.fireWeapon(gun, P);
        for (int n = 0; n < 8; n++) {
            Host.run(0);
            kicked = Math.max(kicked, TLRig.offPitchDeg);
        }
        assertTrue(kicked > rest + 0.4f, "rest " + rest + ", kicked " + kicked);
    }

    @Test
    void withoutColourTemperaturesTheBeamKeepsViewpointsColour() {
        Host.frames(3);
        // Three frames are enough for the tint to be taken before the switch goes off.
        assertTrue(TLFeed.tintR > 1.05f); // the torch's warm tint taken, and kept while it is held
        TLSettings.colourTemperatures = false;
        Host.frames(3);
        float k = SceneDrawer.frame.scene.spots.flashStrength;
        assertArrayEquals(new float[] {k, k * 0.8235294f, k * 0.7058824f}, lit("uFlashColor"), 1e-5f);
    }

    @Test
    void aHeldModelImplausiblyFarFromTheEyeIsIgnored() {
        AnimationPlayer skeleton = HELD.parent.animPlayer;
        // One entry of the prop bone's model transform is set to 3; the light must then come from
        // the eye, not the model.
        org.lwjgl.util.vector.Matrix4f prop = skeleton.getModelTransformAt(skeleton.getSkinningBoneIndex("Bip01_Prop1", -1));
        float x = prop.m03;
        prop.m03 = 3f;
        try {
            Host.run(0.2);
            assertEquals(Boolean.FALSE, Host.state("VTLJ").rawget("lightFromModel"));
            assertArrayEquals(new float[] {0f, 1.6f, 0f, 1f}, lit("uFlashPos"), 1e-5f); // Viewpoint's own: the eye
        } finally {
            prop.m03 = x;
        }
    }

    @Test
    void aWornHeadLampsBeamStartsAtTheEyes() {
        InventoryItem lamp = new InventoryItem("Base.HeadLamp");
        lamp.torchCone = true;
        lamp.activated = true;
        lamp.worn = true;
        P.primaryHandItem = null;
        P.wornItems.add(lamp);
        // Twelve frames for the lamp to be picked up as the worn light.
        Host.frames(12);
        assertEquals("head", Host.state("VTLJ").rawget("lightMode"));
        // a little above and in front of the head bone (0, 1.07, 0), on the body drawn 1.5 times
        assertArrayEquals(new float[] {0.12f, 1.705f, 0f, 1f}, lit("uFlashPos"), 1e-4f);
    }
}
