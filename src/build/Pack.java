import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Packs the readable sources in src/main/data into the game's resource archives.
 * Usage: java src/build/Pack.java src/main/data target/classes
 *
 * l<L>_<N>.txt: string archive; each line "<part> <text>" (modified UTF); a line starting with ';'
 * is a comment; parts not listed are empty strings. "\n" stays as the two characters the game
 * treats as a line break.
 *
 * r<N>.txt, plus the fragments r<N>-<topic>.txt appended to it: binary archive. "#<part> comment"
 * starts a part; "; ..." is a comment; "parts <n>" sets the part count; "default <line>" is the body
 * of every part not listed. Body lines:
 *   png W H RRGGBB                a W x H PNG filled with one colour
 *   sprite W H RRGGBB|- [ax=.. ay=.. ms=.. frames=.. loop=1]
 *                                 one-box sprite (Animation.java layout), anchor default = centre;
 *                                 "-" draws nothing; extra frames share frame 0's data
 *   part X Y W H                  a part record {tag, x, y, w, h} of the sprite above (tag = its order)
 *   anything else: tokens: N = one byte (-128..255), s:N = int16, i:N = int32 (big-endian),
 *   "text" = modified UTF, @name = label here, >name = int16 offset of that label in the part.
 * "define NAME tokens" (outside parts) makes $NAME stand for those tokens in later lines.
 * Every archive is: int32 total length, int32 part count, int32 start offset per part, part data.
 */
public class Pack {
    static final java.util.regex.Pattern DEFINED = java.util.regex.Pattern.compile("\\$(\\w+)");

    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        File[] files = new File(args[0]).listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (!name.matches("(r|l)[0-9_]+\\.txt")) continue;
            List<String> lines = new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            for (File g : files) // fragments r<N>-<topic>.txt add parts to archive r<N>
                if (g.getName().startsWith(name.replace(".txt", "-")) && g.getName().endsWith(".txt"))
                    lines.addAll(Files.readAllLines(g.toPath(), StandardCharsets.UTF_8));
            byte[][] parts = name.startsWith("l") ? strings(lines) : binary(lines, name);
            Files.write(new File(out, name.substring(0, name.length() - 4)).toPath(), container(parts));
        }
    }

    static byte[][] strings(List<String> lines) throws IOException {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (String l : lines) {
            if (l.trim().isEmpty() || l.startsWith(";")) continue;
            int sp = l.indexOf(' ');
            map.put(Integer.parseInt(sp < 0 ? l.trim() : l.substring(0, sp)), sp < 0 ? "" : l.substring(sp + 1));
        }
        byte[][] parts = new byte[map.lastKey() + 1][];
        for (int i = 0; i < parts.length; i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DataOutputStream(b).writeUTF(map.getOrDefault(i, ""));
            parts[i] = b.toByteArray();
        }
        return parts;
    }

    static byte[][] binary(List<String> lines, String file) throws IOException {
        TreeMap<Integer, List<String>> bodies = new TreeMap<>();
        List<String> cur = null, def = null;
        Map<String, String> defines = new HashMap<>();
        int count = 0;
        for (String raw : lines) {
            String l = raw.replaceAll("\\s*;(?=([^\"]*\"[^\"]*\")*[^\"]*$).*", "").trim();
            java.util.regex.Matcher m = DEFINED.matcher(l);
            StringBuffer sb = new StringBuffer();
            while (m.find()) m.appendReplacement(sb, defines.get(m.group(1)));
            l = m.appendTail(sb).toString();
            if (l.startsWith("define ")) {
                String[] d = l.split("\\s+", 3);
                defines.put(d[1], d[2]);
            } else if (raw.startsWith("#")) {
                int p = Integer.parseInt(raw.substring(1).split("\\s")[0]);
                if (bodies.containsKey(p)) throw new IOException(file + ": part " + p + " twice");
                bodies.put(p, cur = new ArrayList<>());
            } else if (l.startsWith("parts ")) {
                count = Integer.parseInt(l.substring(6).trim());
            } else if (l.startsWith("default ")) {
                def = Collections.singletonList(l.substring(8));
            } else if (!l.isEmpty()) {
                cur.add(l);
            }
        }
        byte[][] parts = new byte[Math.max(count, bodies.lastKey() + 1)][];
        for (int i = 0; i < parts.length; i++) {
            List<String> body = bodies.containsKey(i) ? bodies.get(i) : def;
            try {
                parts[i] = body == null ? new byte[0] : part(body);
            } catch (RuntimeException e) {
                throw new IOException(file + " part " + i + ": " + e, e);
            }
        }
        return parts;
    }

    static byte[] part(List<String> body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        Map<String, Integer> labels = new HashMap<>();
        Map<Integer, String> refs = new HashMap<>();
        String[] sprite = null;
        List<int[]> sparts = new ArrayList<>();
        for (String l : body) {
            String[] t = l.split("\\s+");
            if (t[0].equals("png")) o.write(png(num(t[1]), num(t[2]), Integer.parseInt(t[3], 16)));
            else if (t[0].equals("sprite")) sprite = t;
            else if (t[0].equals("part")) sparts.add(new int[] {num(t[1]), num(t[2]), num(t[3]), num(t[4])});
            else for (String tok : l.split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
                if (tok.startsWith("\"")) o.writeUTF(tok.substring(1, tok.length() - 1));
                else if (tok.startsWith("s:")) o.writeShort(num(tok.substring(2)));
                else if (tok.startsWith("i:")) o.writeInt(num(tok.substring(2)));
                else if (tok.startsWith("@")) labels.put(tok.substring(1), o.size());
                else if (tok.startsWith(">")) { refs.put(o.size(), tok.substring(1)); o.writeShort(0); }
                else { int v = num(tok); if (v < -128 || v > 255) throw new IOException("byte " + tok); o.write(v); }
            }
        }
        if (sprite != null) o.write(sprite(sprite, sparts));
        byte[] r = b.toByteArray();
        for (Map.Entry<Integer, String> e : refs.entrySet()) {
            Integer at = labels.get(e.getValue());
            if (at == null) throw new IOException("no label " + e.getValue());
            r[e.getKey()] = (byte) (at >> 8);
            r[e.getKey() + 1] = (byte) (int) at;
        }
        return r;
    }

    static int num(String s) { return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s); }

    /** Animation.java layout: header, frame refs, durations, tints, 1 skipped byte, frame 0. */
    static byte[] sprite(String[] t, List<int[]> parts) throws IOException {
        int w = num(t[1]), h = num(t[2]);
        Map<String, Integer> kv = new HashMap<>();
        kv.put("ax", w / 2); kv.put("ay", h / 2); kv.put("ms", 100); kv.put("frames", 1); kv.put("loop", 0);
        for (int i = 4; i < t.length; i++) kv.put(t[i].split("=")[0], num(t[i].split("=")[1]));
        int n = kv.get("frames"), ms = kv.get("ms"), ax = kv.get("ax"), ay = kv.get("ay");
        if (ms < 1 || n < 1) throw new IOException("frames and ms must be >= 1");
        boolean wide = w > 255 || h > 255 || ax < -128 || ax > 127 || ay < -128 || ay > 127;
        for (int[] p : parts) wide |= p[0] < -128 || p[0] > 127 || p[1] < -128 || p[1] > 127 || p[2] > 255 || p[3] > 255;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write((wide ? 1 : 0) | (ms > 255 ? 2 : 0));
        o.write(n); o.write(kv.get("loop")); o.write(0);
        coords(o, wide, ax, ay, w, h);
        for (int i = 0; i < n; i++) o.write(i == 0 ? 255 : 0);
        for (int i = 0; i < n; i++) if (ms > 255) o.writeShort(ms); else o.write(ms);
        for (int i = 0; i < n; i++) o.writeInt(0xFF808080);
        o.write(0);
        o.write(new byte[wide ? 4 : 2]);
        o.write(parts.size());
        for (int i = 0; i < parts.size(); i++) { o.write(i); coords(o, wide, parts.get(i)); }
        if (t[3].equals("-")) o.write(0);
        else {
            int rgb = Integer.parseInt(t[3], 16);
            o.write(1); o.write(2); o.write(rgb >> 16); o.write(rgb >> 8); o.write(rgb);
            coords(o, wide, 0, 0, w, h);
        }
        return b.toByteArray();
    }

    static void coords(DataOutputStream o, boolean wide, int... v) throws IOException {
        for (int x : v) if (wide) o.writeShort(x); else o.write(x);
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = y * (w * 3 + 1) + 1 + x * 3;
                raw[p] = (byte) (rgb >> 16); raw[p + 1] = (byte) (rgb >> 8); raw[p + 2] = (byte) rgb;
            }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        int zl = d.deflate(z);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream ih = new DataOutputStream(ihdr);
        ih.writeInt(w); ih.writeInt(h); ih.write(new byte[] {8, 2, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "IDAT", Arrays.copyOf(z, zl));
        chunk(o, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        o.writeInt(data.length); o.writeBytes(type); o.write(data); o.writeInt((int) crc.getValue());
    }

    static byte[] container(byte[][] parts) throws IOException {
        int pos = 8 + 4 * parts.length, total = pos;
        for (byte[] p : parts) total += p.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(total);
        o.writeInt(parts.length);
        for (byte[] p : parts) { o.writeInt(pos); pos += p.length; }
        for (byte[] p : parts) o.write(p);
        return b.toByteArray();
    }
}
