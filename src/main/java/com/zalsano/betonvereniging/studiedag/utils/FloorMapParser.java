package com.zalsano.betonvereniging.studiedag.utils;

import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationMapShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a floor's map page: an HTML image map, that is the floor plan as an img and one area per
 * location on it, e.g.
 * <pre>
 * &lt;img src="https://host/floor1.png" usemap="#floor1"&gt;
 * &lt;map name="floor1"&gt;
 *   &lt;area shape="rect" coords="10,20,110,80" href="#location-12" alt="Zaal 1"&gt;
 * &lt;/map&gt;
 * </pre>
 * The location of an area is the number at the end of its href (or, without one, of its id).
 * Areas of shape "default" and areas without coordinates or location are left out.
 */
public class FloorMapParser {

    private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern AREA_TAG = Pattern.compile("<area\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)\\s*$");

    private final String html;

    public FloorMapParser(String html) {
        this.html = html != null ? html : "";
    }

    /**
     * The src of the image the map belongs to (the img with a usemap, else the first img); null
     * when the page has no image.
     */
    public String getImageLink() {
        String first = null;
        Matcher img = IMG_TAG.matcher(html);
        while (img.find()) {
            Map<String, String> attributes = attributes(img.group());
            String src = attributes.get("src");
            if (src == null || src.trim().isEmpty()) {
                continue;
            }
            if (attributes.containsKey("usemap")) {
                return src.trim();
            }
            if (first == null) {
                first = src.trim();
            }
        }
        return first;
    }

    /**
     * One shape per area of the page, on the given floor.
     */
    public List<LocationMapShape> getShapes(int floorId) {
        List<LocationMapShape> shapes = new ArrayList<>();
        Matcher area = AREA_TAG.matcher(html);
        while (area.find()) {
            Map<String, String> attributes = attributes(area.group());

            String shape = attributes.get("shape");
            shape = shape == null || shape.trim().isEmpty() ? "rect" : shape.trim().toLowerCase(Locale.US);
            String coords = attributes.get("coords");
            if ("default".equals(shape) || coords == null) {
                continue;
            }
            coords = coords.replaceAll("\\s+", "");
            int locationId = trailingNumber(attributes.get("href"));
            if (locationId == 0) {
                locationId = trailingNumber(attributes.get("id"));
            }
            if (coords.isEmpty() || locationId == 0) {
                continue;
            }

            LocationMapShape model = new LocationMapShape();
            model.setFloor(floorId);
            model.setLocationId(locationId);
            model.setShape(shape);
            model.setCoords(coords);
            shapes.add(model);
        }
        return shapes;
    }

    /**
     * The attributes of one tag, names in lower case, values with their character references
     * resolved.
     */
    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(tag);
        while (matcher.find()) {
            String value = matcher.group(2) != null ? matcher.group(2)
                    : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            attributes.put(matcher.group(1).toLowerCase(Locale.US), unescape(value));
        }
        return attributes;
    }

    private static String unescape(String value) {
        return value.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    private static int trailingNumber(String value) {
        if (value == null) {
            return 0;
        }
        Matcher matcher = TRAILING_NUMBER.matcher(value);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
