import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the text tables under /bin (generalName, tip, sundry, ...). A table file is UTF-8 text
 * with one string per line; the two characters backslash and n inside a line stand for a line
 * break. A string is returned as int[][], one int[] per character holding {char code}, the form
 * Renderer lays out and draws.
 */
public class ResourceLoader {
    /**
     * The fade ramp of the picture screen: its length bounds the swing of selectedRow[0], and
     * Renderer.setPalette replaces it. The default is the same 12-step grey ramp.
     */
    public static int[] frames = { 0, 2039583, 3355443, 4671303, 6052956, 7368816, 8750469, 10066329, 11382189,
            12763842, 14079702, 16777215 };

    public ResourceLoader() {
    }

    /**
     * Reads the table at path (no extension). A missing or unreadable file gives an empty table,
     * so the callers see no strings rather than a null table.
     */
    public int[][][] loadTable(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            System.out.println("missing text table " + path);
            return new int[0][][];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            // A byte order mark at the start is not part of the first string.
            if (all.length() > 0 && all.charAt(0) == '\uFEFF') {
                all = all.substring(1);
            }
            // Count the lines first; a final line break does not start another string.
            int count = 0;
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                count++;
                start = end < 0 ? all.length() : end + 1;
            }
            int[][][] table = new int[count][][];
            start = 0;
            for (int i = 0; i < count; i++) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                // Files edited on Windows end their lines with \r\n.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                table[i] = toText(line);
                start = end + 1;
            }
            return table;
        } catch (IOException e) {
            e.printStackTrace();
            return new int[0][][];
        }
    }

    /**
     * Reads one string embedded in a binary file (the dialog files): a writeUTF string, that is a
     * 2-byte length followed by the UTF-8 bytes, in the same text form as the tables.
     */
    public int[][] readText(DataInputStream in) throws IOException {
        return toText(in.readUTF());
    }

    /** One int[] {char code} per character; the escape \n becomes the line break, char 10. */
    public static int[][] toText(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                i++;
            }
            length++;
        }
        int[][] text = new int[length][];
        int k = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                c = '\n';
                i++;
            }
            text[k++] = new int[] { c };
        }
        return text;
    }
}
