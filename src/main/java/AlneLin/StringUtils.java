package AlneLin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The string, number and file helpers that the package calls; one method per behaviour.
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Every character of delims separates; empty parts are kept; null gives null. */
    public static String[] split(String s, String delims) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (delims.indexOf(s.charAt(i)) >= 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static String getMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** The simple class name less a trailing "Function" or "Formatter", in lower case. */
    public static String nameOf(Object o) {
        String name = o.getClass().getSimpleName();
        for (String suffix : new String[] {"Function", "Formatter"}) {
            if (name.endsWith(suffix) && name.length() > suffix.length()) {
                name = name.substring(0, name.length() - suffix.length());
            }
        }
        return name.toLowerCase();
    }

    public static int toInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static double toDouble(String s, double dflt) {
        try {
            return s == null ? dflt : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Integral values without ".0", else Double.toString. */
    public static String formatNumber(double d) {
        if (!Double.isNaN(d) && !Double.isInfinite(d) && d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** "true" or "false" in any case; anything else gives dflt. */
    public static boolean toBoolean(String v, boolean dflt) {
        if ("true".equalsIgnoreCase(v)) {
            return true;
        }
        return "false".equalsIgnoreCase(v) ? false : dflt;
    }

    /** Escapes &amp; &lt; &gt; &quot; and &#39;; null gives "". */
    public static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Integer.parseInt of the trimmed text; throws NumberFormatException on bad text. */
    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    /** Copies every name with all its values onto to, replacing the values there; from == to does nothing. */
    public static void copyInto(ItemFields from, ItemFields to, boolean flag) {
        if (from == to) {
            return;
        }
        String[] names = from.getNames();
        for (int i = 0; i < names.length; i++) {
            to.setValue(names[i], null);
            for (int j = 0; j < from.count(names[i]); j++) {
                to.setValueAt(names[i], from.getValueAt(names[i], j), j);
            }
        }
    }

    /** Column name to row name: characters outside [A-Za-z0-9_] become "_". */
    public static String cleanName(String s) {
        return s.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /** Custom-field label to column name: trimmed, whitespace runs to one space, only letters, digits, "_" and " " kept. */
    public static String cleanLabel(String s) {
        return s.trim().replaceAll("\\s+", " ").replaceAll("[^\\p{L}\\p{N}_ ]", "");
    }

    /** Spaces become "_". */
    public static String toSimpleName(String s) {
        return s.replace(' ', '_');
    }

    /** Characters outside [A-Za-z0-9_] become "_", and "_" goes before a leading digit. */
    public static String toIdentifier(String s) {
        String id = cleanName(s);
        return id.length() > 0 && Character.isDigit(id.charAt(0)) ? "_" + id : id;
    }

    /** The value unchanged; null gives "". */
    public static String toSearchValue(String s) {
        return s == null ? "" : s;
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    /** An optional sign, digits, and an optional fraction. */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /** Fills date with the parsed text; SearchException when the text is not a date. */
    public static void parseDate(String s, DateValue date) throws SearchException {
        date.value = DateValue.parse(s).value;
    }

    public static boolean directoryExists(String path) {
        return Files.isDirectory(Paths.get(path));
    }

    public static void createDirectory(String path) throws SearchException {
        try {
            Files.createDirectories(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            throw new SearchException("FileError", "Unable to create the directory " + path + ": " + getMessage(e));
        }
    }

    public static String getFullPath(String path) {
        String full = Paths.get(path).toAbsolutePath().toString();
        return path.endsWith(File.separator) && !full.endsWith(File.separator) ? full + File.separator : full;
    }

    /** Full paths, sorted, of the files in dir whose name matches the glob; a missing dir gives none. */
    public static String[] listFiles(String dir, String glob) throws SearchException {
        Path folder = Paths.get(dir);
        if (!Files.isDirectory(folder)) {
            return new String[0];
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        List<String> found = new ArrayList<String>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path file : stream) {
                if (Files.isRegularFile(file) && matcher.matches(file.getFileName())) {
                    found.add(file.toAbsolutePath().toString());
                }
            }
        } catch (IOException e) {
            throw new SearchException("FileError", "Unable to list the files of " + dir + ": " + getMessage(e));
        }
        Collections.sort(found);
        return found.toArray(new String[0]);
    }

    /** The UTF-8 text of a file. */
    public static String readFile(String path) throws SearchException {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SearchException("FileError", "Unable to read the file " + path + ": " + getMessage(e));
        }
    }

    /** Writes text as UTF-8, replacing the file. */
    public static void writeFile(String text, String path) throws SearchException {
        try {
            Files.write(Paths.get(path), getBytes(text));
        } catch (IOException e) {
            throw new SearchException("FileError", "Unable to write the file " + path + ": " + getMessage(e));
        }
    }

    /** Writes or appends text as UTF-8; a relative name resolves against the "location" connection setting. */
    public static void writeFile(RequestContext2 ctx, String text, String name, boolean append) throws SearchException {
        Path file = Paths.get(name);
        String location = ConnectionUtil.settings(ctx).getValue("location");
        if (!file.isAbsolute() && !isEmpty(location)) {
            file = Paths.get(location).resolve(name);
        }
        try {
            if (append) {
                Files.write(file, getBytes(text), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.write(file, getBytes(text));
            }
        } catch (IOException e) {
            throw new SearchException("FileError", "Unable to write the file " + file + ": " + getMessage(e));
        }
    }
}
