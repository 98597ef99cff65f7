// The example, the start: does the host's part and no more. It opens a window with a GL 3.3 core
// context, builds a small world with the weather and clock of its arguments, loads the mod through
// the ZombieBuddy stand-in, runs the frames through the Viewpoint stand-in and prints what the mod reports.
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

import me.zed_0xff.zombie_buddy.Loader;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.SceneDrawer;
import viewpoint.light.SourceRegister;
import viewpoint.platform.IrisPacks;
import viewpoint.platform.ShaderPacks;
import viewpoint.platform.Shaders;
import vtwg.Regions;
import zombie.CombatManager;
import zombie.GameTime;
import zombie.GameWindow;
import zombie.ZomboidFileSystem;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoFire;
import zombie.iso.objects.IsoWindow;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;
import zombie.iso.weather.WeatherPeriod;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

public final class Example {
    private Example() {
    }

    /**
     * Arguments as key=value: rain, snow, temperature, wind, fog, cloud (0..1, temperature in C),
     * thunder (0/1), hour, month (0..11), frames, shaders (folder), cache (folder); at (outside: the
     * player walks to and fro, inside: by the window in the house, car: driving the car round) and
     * lua (calls run after loading, like a Lua script, then after '|' those run after the frames:
     * VTWJ.forceHail(60)|VTWJ.footprintsMade); light (hand: the player holds the flashlight, head: wears
     * a head lamp, body: has the flashlight attached to the belt); front (a storm cell on the regional map
     * that many squares upwind of the player) and stormIn (a storm stage on the forecast, starting that many
     * game hours ahead).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) a.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        long window = window(SceneDrawer.width, SceneDrawer.height);
        world(a);
        Loader.load("vptw.Main");
        ShaderPacks.scan();
        System.out.println("Iris packs left out: " + IrisPacks.leftOut());
        System.out.println("save: read " + save().length() + " characters of the player's journal");
        String[] calls = (a.getOrDefault("lua", "") + "|").split("\\|", -1);
        lua(calls[0]);
        int frames = Integer.parseInt(a.getOrDefault("frames", "240"));
        boolean thunder = f(a, "thunder", 0) > 0.5f;
        String at = a.getOrDefault("at", "outside");
        long start = System.nanoTime();
        for (int i = 0; i < frames && !GLFW.glfwWindowShouldClose(window); i++) {
            // at most 60 frames a second, as the game runs
            long due = start + i * 16_666_667L;
            while (System.nanoTime() < due) Thread.sleep(1);
            tick(i, thunder);
            move(at, (System.nanoTime() - start) * 1e-9f);
            SceneDrawer.drawFrame();
            GLFW.glfwSwapBuffers(window);
            GLFW.glfwPollEvents();
        }
        lua(calls[1]);
        System.out.println("VTWJ.getState: " + state("VTWJ"));
        System.out.println("VTLJ.getState: " + state("VTLJ"));
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    static float f(Map<String, String> a, String key, float fallback) {
        return a.containsKey(key) ? Float.parseFloat(a.get(key)) : fallback;
    }

    /** A window with a GL 3.3 core context, current on this thread. */
    public static long window(int w, int h) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (run under xvfb-run)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(w, h, "True Weathers & Lighting", 0, 0);
        if (window == 0) throw new IllegalStateException("no GL 3.3 core window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return window;
    }

    /**
     * The world: the player outdoors at (100.5, 100.5) with a lit flashlight (light), a roofed house east
     * of them with a window, a street lamp, a fire, a car with its engine running and a zombie.
     */
    public static void world(Map<String, String> a) throws Exception {
        Path cache = Path.of(a.getOrDefault("cache", Files.createTempDirectory("zomboid").toString()));
        Files.createDirectories(cache);
        ZomboidFileSystem.instance.cacheDir = cache.toString();
        Shaders.folder = Path.of(a.getOrDefault("shaders", "stubs/shaders"));

        ClimateManager c = ClimateManager.getInstance();
        float snow = f(a, "snow", 0);
        c.precipitationIsSnow = snow > 0;
        c.precipitationIntensity = snow > 0 ? snow : f(a, "rain", 0);
        c.temperature = f(a, "temperature", 15);
        c.windIntensity = f(a, "wind", 0);
        c.windAngle = 30;
        c.fogIntensity = f(a, "fog", 0);
        c.cloudIntensity = Math.max(f(a, "cloud", 0), c.precipitationIntensity);
        c.snowFracNow = snow > 0 && c.temperature < 0 ? snow : 0;
        boolean thunder = f(a, "thunder", 0) > 0.5f;
        c.thunderStorming = thunder;
        c.weatherPeriod.running = thunder || c.precipitationIntensity > 0;
        c.weatherPeriod.thunderStorm = thunder;
        c.weatherPeriod.blizzard = snow > 0.7f && c.windIntensity > 0.6f;
        c.weatherPeriod.currentStrength = Math.max(c.precipitationIntensity, thunder ? 0.8f : 0);
        if (thunder) c.getThunderStorm().getClouds().add(new ThunderStorm.ThunderCloud(400, 100, 2000, 0.9f));
        GameTime t = GameTime.getInstance();
        t.timeOfDay = f(a, "hour", 12);
        t.month = (int) f(a, "month", 6);
        t.day = 14;
        t.worldAgeHours = 24 * 200 + t.timeOfDay;
        c.season.season = t.month < 2 || t.month == 11 ? 5 : t.month < 5 ? 1 : t.month < 7 ? 2 : t.month < 9 ? 3 : 4;
        if (a.containsKey("stormIn")) {
            c.weatherPeriod.running = true;
            c.weatherPeriod.stages.add(new WeatherPeriod.WeatherStage(3, t.worldAgeHours + f(a, "stormIn", 0)));
        }

        IsoWorld.instance = new IsoWorld();
        IsoCell cell = IsoWorld.instance.currentCell = new IsoCell();
        for (int x = 80; x < 120; x++) for (int y = 80; y < 120; y++) cell.square(x, y, 0);
        for (int x = 104; x <= 108; x++) {
            for (int y = 98; y <= 102; y++) {
                IsoGridSquare q = cell.square(x, y, 0);
                q.haveRoof = true;
                q.outside = false;
                q.inARoom = true;
                q.wallW = x == 104;
                q.wallN = y == 98;
            }
        }
        for (int y = 98; y <= 102; y++) cell.square(109, y, 0).wallW = true;
        for (int x = 104; x <= 108; x++) cell.square(x, 103, 0).wallN = true;
        cell.square(104, 100, 0).addObject(new IsoWindow(new IsoSprite("fixtures_windows_01_1"), false));
        cell.square(104, 101, 0).wallW = false; // the door
        cell.square(96, 100, 0).addObject(new IsoObject(new IsoSprite("lighting_outdoor_01_0")));
        SourceRegister.lamp(96, 100, 0, 14, 1f, 0.85f, 0.6f);
        SourceRegister.room(104, 98, 0, 5, 5, 0.9f, 0.85f, 0.75f);
        IsoGridSquare fire = cell.square(102, 95, 0);
        fire.addObject(new IsoFire());
        fire.burning = true;
        SourceRegister.lamp(102, 95, 0, 6, 1f, 0.55f, 0.2f);

        IsoPlayer p = new IsoPlayer();
        p.x = 100.5f;
        p.y = 100.5f;
        p.forwardX = 0f;
        p.forwardY = 1f;
        IsoPlayer.players[0] = p;
        if (a.containsKey("front")) front(f(a, "front", 0));
        ModelInstance body = new ModelInstance();
        body.model = new Model();
        body.animPlayer = new AnimationPlayer();
        body.animPlayer.addBone("Bip01_Head", 0f, 1.07f, 0f);
        body.animPlayer.addBone("Bip01_Prop1", -0.25f, 0.7f, 0.3f);
        p.modelInstance = body;
        String light = a.getOrDefault("light", "hand");
        InventoryItem torch = new InventoryItem(light.equals("head") ? "Base.HeadLamp" : "Base.HandTorch");
        torch.torchCone = true;
        torch.activated = true;
        torch.lightStrength = 1.5f;
        torch.torchDot = 0.6f;
        if (light.equals("head")) {
            torch.worn = true;
            p.wornItems.add(torch);
        } else if (light.equals("body")) {
            torch.attachedSlot = 0;
            torch.attachedSlotType = "Belt";
            torch.attachedToModel = "Belt Left";
            p.attachedItems.add(torch);
        } else {
            p.primaryHandItem = torch;
            ModelInstance held = new ModelInstance();
            held.model = new Model();
            held.parent = body;
            held.parentBoneName = "Bip01_Prop1";
            body.sub.add(held);
            p.primaryHandModel = held;
        }

        IsoZombie z = new IsoZombie();
        z.x = 97.5f;
        z.y = 104.5f;
        z.crawling = true;
        cell.getZombieList().add(z);

        BaseVehicle car = new BaseVehicle();
        car.x = 100.5f;
        car.y = 108.5f;
        car.engineRunning = true;
        new VehiclePart(car, "Windshield", new InventoryItem("Base.Windshield1"));
        for (String id : new String[] {"HeadlightLeft", "HeadlightRight", "HeadlightRearLeft", "HeadlightRearRight"}) {
            new VehiclePart(car, id, new InventoryItem("Base.Headlight"));
        }
        cell.getVehicles().add(car);
    }

    /** A storm cell on the regional map that many squares upwind of the player: radius 1500, heavy rain, some fog. */
    public static void front(float squares) {
        IsoPlayer p = IsoPlayer.players[0];
        double to = Math.toRadians(ClimateManager.getInstance().windAngle);
        Regions.cells.add(new double[] {p.x - squares * Math.cos(to), p.y - squares * Math.sin(to),
                GameTime.getInstance().worldAgeHours, 1500, 0.9, 0.3});
    }

    /** The game thread between frames: the clock, thunder, the car's lights, a shot now and then. */
    public static void tick(int frame, boolean thunder) {
        GameTime t = GameTime.getInstance();
        t.worldAgeHours += 1.0 / 3600;
        t.timeOfDay = (t.timeOfDay + 1f / 3600) % 24f;
        IsoPlayer p = IsoPlayer.players[0];
        if (thunder && frame % 180 == 30) {
            boolean near = frame % 360 == 30;
            ClimateManager.getInstance().getThunderStorm().enqueueThunderEvent((int) p.x + (near ? 150 : 900), (int) p.y,
                    true, true, !near);
        }
        for (BaseVehicle v : IsoWorld.instance.getCell().getVehicles()) {
            for (VehiclePart part : v.parts) if (part.getId().startsWith("Headlight")) part.torch.set(part);
        }
        if (frame % 90 == 45) CombatManager.fireWeapon(null, p);
        // the crawler drags itself along, 0.3 squares a second
        IsoZombie z = IsoWorld.instance.getCell().getZombieList().get(0);
        z.x = 97.5f + (frame / 200f) % 6f;
        z.forwardX = 1f;
        z.forwardY = 0f;
    }

    /** Where the player is this frame: walking outdoors, by the window, or driving the car round. */
    static void move(String at, float t) {
        IsoPlayer p = IsoPlayer.players[0];
        BaseVehicle car = IsoWorld.instance.getCell().getVehicles().get(0);
        if (at.equals("inside")) {
            p.x = 105.5f;
            p.y = 100.5f;
            p.forwardX = -1f;
            p.forwardY = 0f;
        } else if (at.equals("car")) {
            car.angle = t * 0.4f;
            car.x = 92f + 8f * (float) Math.sin(car.angle);
            car.y = 108f - 8f * (float) Math.cos(car.angle);
            car.speedKmHour = 11.5f;
            p.vehicle = car;
            p.x = car.x;
            p.y = car.y;
            p.forwardX = (float) Math.cos(car.angle);
            p.forwardY = (float) Math.sin(car.angle);
        } else {
            float dir = (int) (t / 4f) % 2 == 0 ? 1f : -1f;
            p.x = 98f + 1.3f * (dir > 0 ? t % 4f : 4f - t % 4f);
            p.forwardX = dir;
            p.forwardY = 0f;
            p.running = false;
        }
    }

    /** The player's journal from the save: longer than a signed 2-byte length holds. */
    static String save() {
        byte[] journal = "the road north is blocked. ".repeat(1500).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(2 + journal.length);
        b.putShort((short) journal.length).put(journal).flip();
        String s = GameWindow.StringUTF.load(b);
        return s == null ? "" : s;
    }

    /** Lua calls separated by ';', each printed with what it returned. */
    static void lua(String calls) {
        for (String call : calls.split(";")) {
            if (!call.isBlank()) System.out.println(call.trim() + " -> " + call(call.trim()));
        }
    }

    /** One Lua call, Table.method(arguments): numbers, true/false, or text. */
    static Object call(String call) {
        try {
            int open = call.indexOf('('), dot = call.indexOf('.');
            String inside = open < 0 ? "" : call.substring(open + 1, call.lastIndexOf(')')).trim();
            String[] parts = inside.isEmpty() ? new String[0] : inside.split(",");
            Object[] args = new Object[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String v = parts[i].trim();
                args[i] = v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v)
                        : v.matches("-?[0-9.]+") ? (Object) Double.valueOf(v) : v;
            }
            String table = call.substring(0, dot), method = call.substring(dot + 1, open < 0 ? call.length() : open);
            if (method.equals("getState")) return state(table);
            return Loader.call(table, method, args);
        } catch (Throwable t) {
            return "failed (" + t + ")";
        }
    }

    /** A Lua table filled by VTWJ/VTLJ.getState, or a note when the mod did not start. */
    static Object state(String table) {
        try {
            KahluaTable out = new KahluaTable();
            Loader.call(table, "getState", out);
            return out;
        } catch (Throwable t) {
            return "unavailable (" + t + ")";
        }
    }
}
