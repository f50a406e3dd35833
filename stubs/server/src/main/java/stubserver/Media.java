// Stand-in for the app's server (not the real one): media files (uploaded photos and chat images,
// kept in media/ under the working folder) and a small Giphy look-alike answering from gifs/.
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

final class Media {
    static final String GIPHY_BASE = "http://api.giphy.com/media/";
    private static final SecureRandom RND = new SecureRandom();

    final Path dir;
    /** GIF file name -> bytes, from the gifs/ folder (sorted by name). */
    final TreeMap<String, byte[]> gifs = new TreeMap<>();

    Media(Path mediaDir, Path gifsDir) {
        dir = mediaDir;
        try {
            Files.createDirectories(dir);
            try (Stream<Path> old = Files.list(dir)) { // data lives in memory, so old files are stale
                for (Path p : (Iterable<Path>) old::iterator) if (Files.isRegularFile(p)) Files.delete(p);
            }
            if (Files.isDirectory(gifsDir)) {
                try (Stream<Path> s = Files.list(gifsDir)) {
                    for (Path p : (Iterable<Path>) s.sorted(Comparator.naturalOrder())::iterator)
                        if (p.getFileName().toString().endsWith(".gif")) gifs.put(p.getFileName().toString(), Files.readAllBytes(p));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores bytes under a new name "<prefix>_<16 hex>.<ext>" (ext from the file's magic bytes) and returns the name. */
    synchronized String store(String prefix, byte[] data, String uploadedName) {
        String name = prefix + "_" + hex(8) + "." + ext(data, uploadedName);
        try {
            Files.write(dir.resolve(name), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    void delete(String name) {
        if (valid(name)) try { Files.deleteIfExists(dir.resolve(name)); } catch (IOException ignored) { }
    }

    /** Bytes of a stored file, or null. */
    byte[] get(String name) {
        if (!valid(name)) return null;
        Path p = dir.resolve(name);
        try {
            return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean valid(String name) {
        return name != null && name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") && !name.contains("..");
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String ext(byte[] d, String uploadedName) {
        if (d.length >= 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length >= 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        if (d.length >= 4 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        if (d.length >= 12 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E') return "webp";
        if (uploadedName != null && uploadedName.matches(".*\\.[A-Za-z0-9]{1,5}"))
            return uploadedName.substring(uploadedName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return "bin";
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    // ---- Giphy ----

    /** Words of a GIF's name: "happy-dance.gif" -> [happy, dance]. */
    static List<String> tags(String file) {
        return List.of(file.substring(0, file.length() - 4).toLowerCase(Locale.ROOT).split("[-_ ]+"));
    }

    /** GET /v1/gifs/trending (every GIF) or /v1/gifs/search?q=words (GIFs sharing a word, most shared words first). */
    Map<String, Object> giphy(String path, Map<String, String> q) {
        // Giphy's trending and search endpoints return one page, sized and placed by the limit and
        // offset parameters. This look-alike ignores both parameters and returns every hit, so the
        // list grows with the gifs/ folder.
        List<String> hits = new ArrayList<>();
        if (path.equals("/v1/gifs/trending")) {
            hits.addAll(gifs.keySet());
        } else {
            Set<String> words = new HashSet<>();
            for (String w : q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                if (!w.isEmpty()) words.add(w);
            Map<String, Integer> score = new LinkedHashMap<>();
            for (String f : gifs.keySet()) {
                int s = 0;
                for (String t : tags(f)) if (words.contains(t)) s++;
                if (s > 0) score.put(f, s);
            }
            hits.addAll(score.keySet());
            hits.sort((x, y) -> score.get(y) - score.get(x)); // stable: ties keep name order
        }
        List<Object> data = new ArrayList<>();
        for (String f : hits) data.add(gifEntry(f));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", data);
        out.put("meta", Map.of("status", 200));
        return out;
    }

    private Map<String, Object> gifEntry(String file) {
        byte[] b = gifs.get(file);
        String w = String.valueOf((b[6] & 0xff) | (b[7] & 0xff) << 8), h = String.valueOf((b[8] & 0xff) | (b[9] & 0xff) << 8);
        String url = GIPHY_BASE + file;
        Map<String, Object> fixed = new LinkedHashMap<>();
        fixed.put("url", url);
        fixed.put("width", w);
        fixed.put("height", h);
        Map<String, Object> original = new LinkedHashMap<>(fixed);
        original.put("mp4", url);
        Map<String, Object> images = new LinkedHashMap<>();
        images.put("fixed_width_downsampled", fixed);
        images.put("original", original);
        return Map.of("images", images);
    }
}
