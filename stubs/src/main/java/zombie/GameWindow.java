// Stand-in for Project Zomboid: the save reader's string load.
package zombie;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class GameWindow {
    public static class StringUTF {
        /** A string saved as a signed short byte length and UTF-8 bytes. */
        public static String load(ByteBuffer buf) {
            short n = buf.getShort();
            byte[] b = new byte[n];
            buf.get(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }
}
