// Stand-in for Project Zomboid: the save reader's string load.
package zombie;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class GameWindow {
    public static class StringUTF {
        /** A string saved as a signed short byte length and UTF-8 bytes; null when the length is negative. */
        public static String load(ByteBuffer buf) {
            short n = buf.getShort();
            if (n < 0) return null;
            byte[] b = new byte[n];
            buf.get(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }
}
