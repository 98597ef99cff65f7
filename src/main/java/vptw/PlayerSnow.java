package vptw;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.ObjIntConsumer;

import org.lwjgl.BufferUtils;

import viewpoint.core.Frame;
import viewpoint.platform.GlProgram;
import viewpoint.render.ModelDraws;
import viewpoint.render.SceneData;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.weather.ClimateManager;
import zombie.network.GameClient;

/** Snow and wetness on players and nearby zombies: per-character levels are integrated
 *  every tick, their drawn positions are captured per frame and uploaded to the shader. */
public final class PlayerSnow {
    static final int MAX=48, STRIDE=6;
    static final float WHITEN=1100f,INDOORS=120f;
    static final float SOAK=150f,DRY_INDOORS=400f;
    static final float ZOMBIE_REACH=35f;
    static final int ZOMBIES=160;
    private static final WeakHashMap<IsoGameCharacter,float[]> snow=new WeakHashMap<>();
    private static final WeakHashMap<Object,float[]> stands=new WeakHashMap<>();
    private static final WeakHashMap<Object,IsoGameCharacter[]> who=new WeakHashMap<>();
    private static final long T0=System.nanoTime();
    private static Field values;
    private static boolean failed,reflected;
    private static int before=-1;
    private static IsoGameCharacter capturing;
    private static final FloatBuffer upload=BufferUtils.createFloatBuffer(MAX*4);
    private static final FloatBuffer uploadWet=BufferUtils.createFloatBuffer(MAX);
    /** First local player's snow and wet levels, updated each tick. */
    public static volatile float localSnow,localWet;

    static void tick(float dt){
        // The negated test also rejects a NaN dt.
        if(!(dt>0))return;
        boolean sOn=Settings.enabled&&Settings.snowCover&&Settings.playerSnow,wOn=Settings.enabled&&Settings.wetPlayers;
        for(int i=0;i<IsoPlayer.players.length;i++)
            if(IsoPlayer.players[i]!=null)one(IsoPlayer.players[i],dt,sOn,wOn);
        if(GameClient.client)
            for(IsoPlayer p:GameClient.IDToPlayerMap.values())
                if(p!=null&&!p.isLocalPlayer())one(p,dt,sOn,wOn);
        IsoPlayer l=IsoPlayer.players[0];if(sOn&&l!=null)zombies(l,dt);
        float[]me=l==null?null:snow.get(l);localSnow=me==null?0:me[0];localWet=me==null?0:me[1];
    }
    /** Updates snow on up to ZOMBIES living zombies within ZOMBIE_REACH of the player. */
    private static void zombies(IsoPlayer l,float dt){
        IsoCell c=IsoWorld.instance==null?null:IsoWorld.instance.getCell();
        if(c==null)return;
        ArrayList<IsoZombie> list=c.getZombieList();
        float px=l.getX(),py=l.getY();
        int n=0,size=list.size();
        // Only zombies inside the box count toward the ZOMBIES limit.
        for(int i=0;i<size&&n<ZOMBIES;i++){
            IsoZombie z=(IsoZombie)list.get(i);
            if(z==null||z.isDead())continue;
            // The reach is a square box, not a circle.
            if(Math.abs(z.getX()-px)>ZOMBIE_REACH||Math.abs(z.getY()-py)>ZOMBIE_REACH)continue;
            n++;
            float[]s=state(z);boolean out=openAt(z);
            // A negative speed marks a zombie not seen before. It starts covered in proportion to
            // ground snow, capped at 0.8: full cover gives 0.6.
            if(s[4]<0){s[0]=out?Math.min(0.8f,0.6f*Storm.snowCover):0;s[4]=0;}
            move(z,s,dt);
            s[0]=zombieStep(s[0],dt,out,Math.max(Storm.snow,Storm.vpSnow),Storm.blizzardSevere,Storm.rain,Storm.temperature,s[4]);
        }
    }
    private static float[]state(IsoGameCharacter e){
        float[]s=snow.get(e);if(s==null){s=new float[]{0,0,e.getX(),e.getY(),-1};snow.put(e,s);}return s;
    }
    private static boolean openAt(IsoGameCharacter e){
        IsoGridSquare g=e.getCurrentSquare();return g!=null&&g.isOutside()&&!g.haveRoof&&e.getVehicle()==null;
    }
    /** Smoothed movement speed (0.25 s time constant); jumps over 3 tiles are ignored. */
    private static void move(IsoGameCharacter e,float[]s,float dt){
        float x=e.getX(),y=e.getY();
        float d=(float)Math.hypot(x-s[2],y-s[3]);
        s[2]=x;s[3]=y;
        // Blends toward the new speed with factor dt/0.25: at dt=0.05 it moves 20% of the way. The
        // negation also drops a NaN distance. Math.max treats the -1 first-seen marker as 0.
        if(dt>0&&!(d>3f))s[4]+=(d/dt-Math.max(0,s[4]))*Math.min(1f,dt/0.25f);
    }
    /** Snow lost per second from moving at the given speed. */
    static float shake(float speed){
        return 0.003f*Storm.smooth(0.8f,2.5f,speed)+0.06f*Storm.smooth(2.6f,6.5f,speed);
    }
    /** Zombie snow rule: faster build-up than players and no indoors decay. */
    static float zombieStep(float snow,float dt,boolean open,float snowRate,float blizzard,float rain,float temp,float speed){
        if(open&&snowRate>0.02f&&temp<1.5f)snow+=dt*1.3f*(snowRate/0.5f+blizzard)/WHITEN;
        if(temp>2f)snow-=dt*0.002f*Math.min(temp-2f,15f);
        if(open&&rain>0.05f&&temp>0)snow-=dt*0.03f*rain;
        snow-=dt*shake(speed);
        return snow<0f?0f:snow>1f?1f:snow;
    }
    /** Characters with noticeable snow that are moving fast enough to shake it off. */
    static void shaking(BiConsumer<IsoGameCharacter,float[]>out){
        for(Map.Entry<IsoGameCharacter,float[]>en:snow.entrySet()){
            float[]s=en.getValue();
            if(en.getKey()!=null&&s[0]>0.08f&&s[4]>2.6f)out.accept(en.getKey(),s);
        }
    }
    /** Players more than half soaked, with wetness as a percentage. */
    static void soaked(ObjIntConsumer<IsoPlayer>out){
        for(Map.Entry<IsoGameCharacter,float[]>en:snow.entrySet()){
            if(!(en.getKey()instanceof IsoPlayer))continue;
            IsoPlayer p=(IsoPlayer)en.getKey();float w=en.getValue()[1];
            if(w>0.5f)out.accept(p,(int)(w*100));
        }
    }
    private static void one(IsoPlayer p,float dt,boolean sOn,boolean wOn){
        float[]s=state(p);
        if(s[4]<0)s[4]=0;/* first seen: no speed yet */
        // Dead players lose snow and wetness at once, and their speed is not updated.
        if(p.isDead()){s[0]=0;s[1]=0;return;}
        boolean out=openAt(p);move(p,s,dt);
        // Falls back to the global temperature if the per-character lookup throws.
        float t=Storm.temperature;try{t=ClimateManager.getInstance().getAirTemperatureForCharacter(p);}catch(Throwable ignored){}
        s[0]=sOn?step(s[0],dt,out,Math.max(Storm.snow,Storm.vpSnow),Storm.blizzardSevere,Storm.rain,t):0f;
        /* snow shaken off by movement */
        if(sOn)s[0]=Math.max(0f,s[0]-dt*shake(s[4]));
        s[1]=wOn?wetStep(s[1],dt,out,Math.max(Storm.rain,Storm.vpRain),t):0f;
    }
    /** Wetness: rain outdoors fills linearly; otherwise it dries, faster indoors and with warmth. */
    static float wetStep(float w,float dt,boolean open,float rain,float temp){
        // Full rain soaks from dry in 150 s. Indoors at 10°C or below a full soak dries in 400 s,
        // and at 20°C in 200 s.
        if(open&&rain>0.05f)w+=dt*rain/SOAK;
        else if(!open)w-=dt/DRY_INDOORS*(1f+Math.max(0,temp-10f)/10f);
        else w-=dt/(DRY_INDOORS*1.5f)*(1f+Math.max(0,temp)/15f);
        return w<0f?0f:w>1f?1f:w;
    }
    /** Player snow level 0..1: builds outdoors in snowfall, melts indoors, with warmth or in rain. */
    static float step(float s,float dt,boolean open,float snow,float blizzard,float rain,float temp){
        // At snow 0.5 with no blizzard this adds 1/1100 per second, so about 1100 s to full cover.
        // Zombies build up 1.3 times faster, about 846 s.
        if(open&&snow>0.02f&&temp<1.5f)s+=dt*(snow/0.5f+blizzard)/WHITEN;
        // Indoors at 0°C full cover melts in 120 s; at 10°C twice as fast.
        if(!open)s-=dt/INDOORS*(1f+Math.max(0,temp)/10f);
        else if(temp>0.5f)s-=dt*0.004f*Math.min(temp,15f);
        if(open&&rain>0.05f&&temp>0)s-=dt*0.03f*rain;
        return s<0f?0f:s>1f?1f:s;
    }
    /** Remembers the model count before a snowy or wet character is drawn, so its model entry can be found afterwards. */
    public static void captureEnter(Object frame,Object e){
        // Cleared first so a skipped character never leaves a capture for captureExit to use.
        before=-1;capturing=null;
        if(failed||!(e instanceof IsoPlayer||e instanceof IsoZombie)||!(frame instanceof Frame))return;
        float[]s=snow.get(e);if(s==null||s[0]<=0.003f&&s[1]<=0.003f)return;
        SceneData scene=((Frame)frame).scene;
        if(scene==null||scene.models==null)return;
        before=scene.models.count();capturing=(IsoGameCharacter)e;
    }
    /** Reads the captured character's position from its first model entry and records it for this frame. */
    public static void captureExit(Object frame){
        IsoGameCharacter e=capturing;int b=before;
        capturing=null;before=-1;/* every early return clears unconditionally */
        if(e==null||b<0||failed())return;
        // Any failure here switches the feature off for good; captureEnter and upload check the
        // flag.
        try{
            SceneData scene=((Frame)frame).scene;
            ModelDraws dd=scene.models;
            // No new model since captureEnter means this character added no entry to read.
            if(dd.count()<=b||!reflect())return;
            // Entry b starts b*68 floats in; the three floats from 60 past that are read as x, y,
            // z. For b=2, o=196 and m[196..198] is read.
            float[]m=(float[])values.get(dd);int o=b*68+60;
            // Guards m[o+2], the last index read.
            if(m==null||o+2>=m.length)return;
            float[]s=snow.get(e);
            record(scene,e,m[o],m[o+1],m[o+2],s==null?0:s[0],s==null?0:s[1]);
        }catch(Throwable t){failed=true;Log.error("snow on players (switched off)",t);}
    }
    /** Stores a character's position and levels in a slot of the frame's table; a new character takes the
     *  oldest free or stale slot, and players may also take slots held by zombies. Zombie snow is stored as 2+snow. */
    static void record(Object frame,IsoGameCharacter e,float x,float y,float z,float snow,float wet){
        boolean zombie=e instanceof IsoZombie;
        // upload reads the same tables under this lock.
        synchronized(stands){
            float[]buffer=stands.get(frame);IsoGameCharacter[]owners=who.get(frame);
            if(buffer==null){buffer=new float[MAX*STRIDE];stands.put(frame,buffer);owners=new IsoGameCharacter[MAX];who.put(frame,owners);}
            float now=now();int slot=-1,evict=-1;
            // An existing slot for this character wins. Otherwise the candidate is the free, stale
            // or (for a player) zombie-held slot with the oldest timestamp. New tables start at
            // time 0, so empty slots go first. If there is no candidate, the character is not
            // recorded.
            for(int i=0;i<MAX;i++)if(owners[i]==e){slot=i;break;}
            else if((owners[i]==null||now-buffer[i*STRIDE+4]>0.5f)||(!zombie&&owners[i]instanceof IsoZombie))
                if(evict<0||buffer[i*STRIDE+4]<buffer[evict*STRIDE+4])evict=i;
            if(slot<0)slot=evict;if(slot<0)return;
            owners[slot]=e;int o=slot*STRIDE;
            // Zombie snow is stored offset by 2 so the shader can tell zombies from players. A
            // zombie at 0.3 is stored as 2.3; upload removes the offset only for its bare-entry
            // test.
            buffer[o]=x;buffer[o+1]=y;buffer[o+2]=z;buffer[o+3]=zombie?2f+snow:snow;buffer[o+4]=now;buffer[o+5]=wet;
        }
    }
    private static synchronized boolean reflect()throws Exception{
        // The lookup runs only once. If getDeclaredField throws, values stays null and later calls
        // return false.
        if(reflected)return values!=null;reflected=true;
        values=ModelDraws.class.getDeclaredField("values");values.setAccessible(true);return true;
    }
    /** Seconds since class load. */
    static float now(){return (System.nanoTime()-T0)*1e-9f;}
    static void upload(GlProgram p,Object frame){
        int n=0;upload.clear();uploadWet.clear();
        if(!failed&&frame!=null&&Settings.enabled&&(Settings.playerSnow||Settings.wetPlayers))
            synchronized(stands){
            float[]s=stands.get(frame);float now=now();
            if(s!=null)for(int i=0;i<MAX;i++){
                int o=i*STRIDE;float sL=s[o+3]>=2f?s[o+3]-2f:s[o+3];
                // Uses the same 0.5 s staleness limit that record uses to free slots.
                if((sL<=0.003f&&s[o+5]<=0.003f)||now-s[o+4]>0.5f){continue;}/* skip bare or stale entries */
                upload.put(s[o]).put(s[o+1]).put(s[o+2]).put(Settings.playerSnow?s[o+3]:0f);
                uploadWet.put(Settings.wetPlayers?s[o+5]:0f);
                n++;
            }}
        // The shader always gets MAX entries; the padding entries are placed far away with no
        // levels.
        for(int i=n;i<MAX;i++){upload.put(0f).put(-1e6f).put(0f).put(0f);uploadWet.put(0f);}/* unused slots placed far away */
        upload.flip();uploadWet.flip();
        p.setVec4s("uTWPlayers",upload);
        if(p.has("uTWPlayerWet"))p.setFloats("uTWPlayerWet",uploadWet);
        if(p.has("uTWPlayerCount"))p.setInt("uTWPlayerCount",n);
    }
    static boolean failed(){return failed;}
    static void reset(){snow.clear();synchronized(stands){stands.clear();who.clear();}localSnow=0;localWet=0;}
    private PlayerSnow(){}
}
