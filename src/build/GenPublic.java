/*
 * Builds the two resource files that fix each resource's id to the one in a given R.java. It first
 * reads R.java into an ordered map from "type/name" to its hex id, keeping R.java's order. It then
 * scans each res directory to learn which resources exist and their XML names. Finally it writes
 * public.xml with an entry for every id resource and for each other resource found in both places,
 * and ids.xml declaring every id resource.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: writes values/public.xml pinning each resource that the res folders define to the
 * id that the committed R.java gives it, and values/ids.xml defining every id of R.java.
 * Usage: java GenPublic.java R.java outDir resDir...
 */
public class GenPublic {
    public static void main(String[] args) throws Exception {
        Map<String, String> ids = new LinkedHashMap<>();          // "type/name" -> 0x7f...
        String type = null;
        // type holds the most recent inner-class header, so each constant is filed under its
        // class; constants before any header are skipped. For example, "static final class string"
        // followed by "static final int app_name=0x7f050000;" gives "string/app_name" ->
        // "0x7f050000". The pattern needs lowercase hex and no spaces around '='.
        for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) type = c.group(1);
            Matcher m = Pattern.compile("static final int (\\w+)=(0x[0-9a-f]+);").matcher(line);
            if (m.find() && type != null) ids.put(type + "/" + m.group(1), m.group(2));
        }
        Map<String, String> defined = new TreeMap<>();             // "type/rname" -> xml name
        // Group 1 is the tag and group 2 its name attribute; names holding a colon or quote do not
        // match.
        Pattern valueTag = Pattern.compile("<(string|string-array|integer-array|array|color|dimen|style|attr|drawable|bool|integer|item)\\s[^>]*?name=\"([^\":]+)\"[^>]*>");
        Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
        for (int i = 2; i < args.length; i++) {
            File[] dirs = new File(args[i]).listFiles();
            if (dirs == null) continue;
            for (File dir : dirs) {
                // The qualifier suffix is dropped, so "drawable-hdpi" gives "drawable" and
                // "values-zh" gives "values".
                String kind = dir.getName().split("-")[0];
                File[] files = dir.listFiles();
                if (files == null) continue;
                for (File f : files) {
                    if (kind.equals("values")) {
                        Matcher m = valueTag.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                        while (m.find()) {
                            String t = m.group(1);
                            // An item tag takes its type from its type attribute and is skipped
                            // without one.
                            if (t.equals("item")) {
                                Matcher it = itemType.matcher(m.group());
                                if (!it.find()) continue;
                                t = it.group(1);
                            }
                            // string-array, integer-array and array all share R's "array" class.
                            if (t.endsWith("array")) t = "array";
                            // Dots become underscores to match R's field names, e.g. style
                            // "Theme.App" is keyed "style/Theme_App" but keeps "Theme.App" for the
                            // output.
                            defined.put(t + "/" + m.group(2).replace('.', '_'), m.group(2));
                        }
                    } else {
                        // The extension and any ".9" are stripped, so "btn.9.png" gives "btn";
                        // mipmap files are filed as drawable.
                        String name = f.getName().replaceAll("(\\.9)?\\.\\w+$", "");
                        defined.put((kind.equals("mipmap") ? "drawable" : kind) + "/" + name, name);
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder idx = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Id entries go to both files under their R name; other entries are written only when
        // found in the res folders, under their XML name.
        for (Map.Entry<String, String> e : ids.entrySet()) {
            String[] tn = e.getKey().split("/");
            if (tn[0].equals("id")) {
                idx.append("  <item type=\"id\" name=\"").append(tn[1]).append("\"/>\n");
            } else if (!defined.containsKey(e.getKey())) {
                continue;
            }
            String name = tn[0].equals("id") ? tn[1] : defined.get(e.getKey());
            pub.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(name)
               .append("\" id=\"").append(e.getValue()).append("\"/>\n");
        }
        File out = new File(args[1]);
        out.mkdirs();
        Files.write(new File(out, "public.xml").toPath(), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(out, "ids.xml").toPath(), (idx + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    }
}
