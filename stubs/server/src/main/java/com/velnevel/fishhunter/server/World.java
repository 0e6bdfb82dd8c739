// Part of the server stand-in (see StandInServer): what the real services look up in the world, computed here.
// Geocoding over a small gazetteer that learns the places the app names, a deterministic weather from
// latitude, longitude and date, the time zone from the longitude, the moon from the synodic month, and the
// pictures (fish, weather icons) that stand for reference images.
package com.velnevel.fishhunter.server;

import com.velnevel.fishhunter.server.StandInServer.Fail;
import com.velnevel.fishhunter.server.StandInServer.J;
import com.velnevel.fishhunter.server.StandInServer.Req;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;

import static com.velnevel.fishhunter.server.StandInServer.keyed;

final class World {

    static final class Place {
        final String name, country, code;
        final double lat, lon;

        Place(String name, String country, String code, double lat, double lon) {
            this.name = name;
            this.country = country;
            this.code = code;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private final List<Place> places = new ArrayList<>(List.of(
            new Place("Toronto", "Canada", "CA", 43.6532, -79.3832),
            new Place("Brampton", "Canada", "CA", 43.7315, -79.7624),
            new Place("Vancouver", "Canada", "CA", 49.2827, -123.1207),
            new Place("Chicago", "United States", "US", 41.8781, -87.6298),
            new Place("Minneapolis", "United States", "US", 44.9778, -93.2650),
            new Place("London", "United Kingdom", "GB", 51.5072, -0.1276),
            new Place("Oslo", "Norway", "NO", 59.9139, 10.7522),
            new Place("Sydney", "Australia", "AU", -33.8688, 151.2093),
            new Place("Auckland", "New Zealand", "NZ", -36.8485, 174.7633),
            new Place("Havana", "Cuba", "CU", 23.1136, -82.3666)));

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private Place nearest(double lat, double lon) {
        Place best = places.get(0);
        for (Place p : places) if (metres(lat, lon, p.lat, p.lon) < metres(lat, lon, best.lat, best.lon)) best = p;
        return best;
    }

    /** A named place: a known one, or a new one at a position derived from the name, kept from then on. */
    Place named(String text) {
        String name = text.split(",")[0].trim();
        for (Place p : places) if (p.name.equalsIgnoreCase(name)) return p;
        // Google geocoding resolves an address to its real place, but here an unknown name gets a
        // point seeded by the hash of its lowercased name. The latitude falls in -45..65 and the
        // longitude in -170..170, so a name always maps to the same point, and the place takes the
        // country of the nearest known place.
        SplittableRandom rnd = new SplittableRandom(name.toLowerCase(Locale.ROOT).hashCode());
        double lat = Math.round(rnd.nextDouble(-45, 65) * 1e4) / 1e4, lon = Math.round(rnd.nextDouble(-170, 170) * 1e4) / 1e4;
        Place near = nearest(lat, lon);
        Place p = new Place(name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1), near.country, near.code, lat, lon);
        places.add(p);
        return p;
    }

    /** A catch or pin names its place: reverse geocoding knows it from then on. */
    void learn(String name, double lat, double lon) {
        if (name.isBlank() || name.equalsIgnoreCase("UNKNOWN LOCATION NAME")) return;
        Place near = nearest(lat, lon);
        if (near.name.equalsIgnoreCase(name.trim()) && metres(lat, lon, near.lat, near.lon) < 20000) return;
        places.add(new Place(name.trim(), near.country, near.code, lat, lon));
    }

    /** The proxied geocoding request: UrlString is the Google URL with latlng=lat,lon or address=name. */
    J geocode(String urlString) {
        String query = urlString.contains("?") ? urlString.substring(urlString.indexOf('?') + 1) : "";
        List<J> results = new ArrayList<>();
        for (String pair : query.split("&")) {
            String value = pair.substring(pair.indexOf('=') + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // a stray '%' stays as written
            }
            if (pair.startsWith("latlng=")) {
                String[] ll = value.split(",");
                double lat = Double.parseDouble(ll[0].trim()), lon = Double.parseDouble(ll[1].trim());
                Place p = nearest(lat, lon);
                double distance = metres(lat, lon, p.lat, p.lon);
                // Google reverse geocoding returns the address at the point, but here the answer
                // is the nearest gazetteer place. It carries a locality only within 50 km, only
                // the country up to 2000 km, and no result beyond that.
                if (distance < 2_000_000) results.add(geocodeResult(p, distance < 50_000));
            } else if (pair.startsWith("address=") && !value.isBlank()) {
                results.add(geocodeResult(named(value), true));
            }
        }
        return new J().with("result", "true").with("status", results.isEmpty() ? "ZERO_RESULTS" : "OK").with("results", keyed(results));
    }

    private static J geocodeResult(Place p, boolean withLocality) {
        List<J> components = new ArrayList<>();
        if (withLocality) {
            components.add(new J().with("long_name", p.name).with("short_name", p.name).with("types", keyed(List.of("locality", "political"))));
        }
        components.add(new J().with("long_name", p.country).with("short_name", p.code).with("types", keyed(List.of("country", "political"))));
        return new J().with("address_components", keyed(components))
                .with("formatted_address", withLocality ? p.name + ", " + p.country : p.country)
                .with("geometry", new J().with("location", new J().with("lat", p.lat).with("lng", p.lon)))
                .with("types", keyed(List.of(withLocality ? "locality" : "country", "political")));
    }

    /** location "lat,lon": the zone of the longitude's 15-degree band (Etc/GMT-N is N hours east). */
    static J timeZone(String location) {
        try {
            // Google's Time Zone API returns the political IANA zone of the point together with
            // its daylight-saving offset. Here the zone comes only from the longitude divided by
            // 15 and rounded. For example, -79.38 gives -5.29, which rounds to -5, so the zone is
            // "Etc/GMT+5" with rawOffset -18000, and dstOffset is always 0.
            int hours = (int) Math.round(Double.parseDouble(location.split(",")[1].trim()) / 15);
            String id = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
            return new J().with("status", "OK").with("timeZoneId", id).with("timeZoneName", id)
                    .with("rawOffset", hours * 3600).with("dstOffset", 0);
        } catch (RuntimeException e) {
            return new J().with("status", "INVALID_REQUEST");
        }
    }

    // ---- weather: the daily (forecast/daily) and 3-hourly (forecast) answers of the weather service ----

    /** One day at a place: mean temperature (Celsius) from latitude and season, and the day's sky and wind. */
    private static final class Day {
        final double mean, spread, wind, pop;
        final int clouds, deg;

        Day(double lat, double lon, long epochDay) {
            // The weather service reports real forecasts, but these values are pseudo-random. They
            // are seeded by latitude and longitude in tenths of a degree and by the epoch day, so
            // every request for the same place and day gets the same weather.
            SplittableRandom rnd = new SplittableRandom(31L * (31L * Math.round(lat * 10) + Math.round(lon * 10)) + epochDay);
            int doy = LocalDate.ofEpochDay(epochDay).getDayOfYear();
            double season = Math.cos(2 * Math.PI * (doy - 196) / 365.25) * (lat < 0 ? -1 : 1);
            mean = 27 - 0.4 * Math.abs(lat) + 0.25 * Math.abs(lat) * season + rnd.nextDouble(-3, 3);
            spread = 3 + rnd.nextDouble(4);
            clouds = rnd.nextInt(101);
            pop = clouds < 60 ? 0 : Math.round((clouds - 60) / 40.0 * rnd.nextDouble(0.5, 1) * 100) / 100.0;
            wind = Math.round(rnd.nextDouble(0.5, 11) * 10) / 10.0;
            deg = rnd.nextInt(360);
        }

        /**
         * Only rain (500), snow (600) and the cloud codes 800 to 804 come out here, so the
         * service's drizzle, thunderstorm and mist conditions never occur, and neither do the
         * icons 09, 11 and 50.
         */
        int conditionId(double celsius) {
            if (pop >= 0.5) return celsius < 0 ? 600 : 500;
            return clouds >= 85 ? 804 : clouds >= 50 ? 803 : clouds >= 25 ? 802 : clouds >= 11 ? 801 : 800;
        }
    }

    private static String icon(int id, boolean daytime) {
        String code = id == 600 ? "13" : id == 500 ? "10" : id >= 803 ? "04" : id == 802 ? "03" : id == 801 ? "02" : "01";
        return code + (daytime ? "d" : "n");
    }

    /**
     * OpenWeatherMap puts a group such as "Rain" or "Clouds" in main, but the entries here put
     * this lowercase description in main as well.
     */
    private static String description(int id) {
        return id == 600 ? "snow" : id == 500 ? "rain" : id == 804 ? "overcast clouds" : id == 803 ? "broken clouds"
                : id == 802 ? "scattered clouds" : id == 801 ? "few clouds" : "clear sky";
    }

    /** lat/lon, or q (a place name); units metric, imperial or standard (Kelvin); cnt entries. */
    J forecast(Req r, boolean daily) {
        Place place;
        double lat, lon;
        if (!r.p("q").isBlank()) {
            place = named(r.p("q"));
            lat = place.lat;
            lon = place.lon;
        } else {
            lat = r.d("lat", Double.NaN);
            lon = r.d("lon", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lon)) return new J().with("cod", "400").with("message", "Nothing to geocode");
            place = nearest(lat, lon);
        }
        String units = r.p("units").toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis() / 1000;
        List<J> list = new ArrayList<>();
        int count = Math.min(r.i("cnt", daily ? 7 : 40), daily ? 16 : 40);
        for (int i = 0; i < count; i++) {
            if (daily) {
                long epochDay = Math.floorDiv(now, 86400) + i;
                Day day = new Day(lat, lon, epochDay);
                int id = day.conditionId(day.mean);
                list.add(new J().with("dt", epochDay * 86400 + 43200)
                        .with("temp", new J().with("day", temp(day.mean + day.spread / 2, units)).with("min", temp(day.mean - day.spread, units))
                                .with("max", temp(day.mean + day.spread, units)).with("night", temp(day.mean - day.spread * 0.8, units))
                                .with("eve", temp(day.mean, units)).with("morn", temp(day.mean - day.spread / 2, units)))
                        .with("pressure", 1013 - day.clouds / 5).with("humidity", 40 + day.clouds / 2)
                        .with("weather", List.of(new J().with("id", id).with("main", description(id)).with("description", description(id)).with("icon", icon(id, true))))
                        .with("speed", speed(day.wind, units)).with("deg", day.deg).with("clouds", day.clouds).with("pop", day.pop));
            } else {
                long dt = (now / 10800 + i) * 10800;
                double solarHour = ((dt / 3600.0 + lon / 15) % 24 + 24) % 24;
                Day day = new Day(lat, lon, Math.floorDiv(dt + (long) (lon / 15 * 3600), 86400));
                double celsius = day.mean + day.spread * Math.sin(2 * Math.PI * (solarHour - 9) / 24);
                int id = day.conditionId(celsius);
                list.add(new J().with("dt", dt)
                        .with("main", new J().with("temp", temp(celsius, units)).with("temp_min", temp(day.mean - day.spread, units))
                                .with("temp_max", temp(day.mean + day.spread, units)).with("humidity", 40 + day.clouds / 2))
                        .with("weather", List.of(new J().with("id", id).with("main", description(id)).with("description", description(id))
                                .with("icon", icon(id, solarHour >= 6 && solarHour < 18))))
                        .with("clouds", new J().with("all", day.clouds)).with("wind", new J().with("speed", speed(day.wind, units)).with("deg", day.deg))
                        .with("pop", day.pop));
            }
        }
        return new J().with("cod", "200").with("cnt", list.size()).with("list", list)
                .with("city", new J().with("name", place.name).with("country", place.code).with("coord", new J().with("lat", lat).with("lon", lon)));
    }

    private static double temp(double celsius, String units) {
        double t = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        return Math.round(t * 100) / 100.0;
    }

    private static double speed(double metresPerSecond, String units) {
        return units.equals("imperial") ? Math.round(metresPerSecond * 2.237 * 100) / 100.0 : metresPerSecond;
    }

    // ---- moon ----

    /** Date "YYYY-MM-DD" (its month), TimeZone "-0400", Lat, Lon: one entry per day of the month. */
    static J moonCycles(Req r) {
        LocalDate first;
        try {
            first = LocalDate.parse(r.p("Date").trim()).withDayOfMonth(1);
        } catch (DateTimeParseException e) {
            throw new Fail("Invalid date");
        }
        String tz = r.p("TimeZone").trim();
        int zoneMinutes = tz.matches("[+-]\\d{4}") ? (tz.charAt(0) == '-' ? -1 : 1) * (Integer.parseInt(tz.substring(1, 3)) * 60 + Integer.parseInt(tz.substring(3))) : 0;
        double lon = r.d("Lon", 0);
        List<J> days = new ArrayList<>();
        for (LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays(1)) {
            double julianDay = d.toEpochDay() + 2440588.0 - zoneMinutes / 1440.0;
            double age = ((julianDay - 2451550.1) / 29.530588853 % 1 + 1) % 1;
            int phase = (int) Math.floor(age * 8 + 0.5) % 8;
            double rise = ((6 + 24 * age + zoneMinutes / 60.0 - lon / 15) % 24 + 24) % 24, set = (rise + 12.4) % 24;
            days.add(new J().with("day", d.getDayOfMonth()).with("month", d.getMonthValue()).with("year", d.getYear())
                    .with("moon_phase", List.of("newmoon", "waxingcrescent", "firstquarter", "waxinggibbous", "full", "waninggibbous", "thirdquarter", "waningcrescent").get(phase))
                    .with("moon_age", Math.round(age * 29.53 * 10) / 10.0)
                    .with("moon_rise_hour", (int) rise).with("moon_rise_minute", (int) (rise % 1 * 60))
                    .with("moon_set_hour", (int) set).with("moon_set_minute", (int) (set % 1 * 60))
                    .with("is_best_fishing_day", phase == 0 || phase == 4));
        }
        return new J().with("result", "true").with("moon_data", keyed(days));
    }

    // ---- pictures ----

    /** A fish on water, coloured by the name: the picture of a species, contest or prize. */
    static byte[] picture(String name, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x9fd3e8), 0, height, new Color(0x1f5f8b)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.9f));
        g.fillOval(width / 5, height / 3, width / 2, height / 3);
        g.fillPolygon(new Polygon(new int[]{width * 13 / 20, width * 17 / 20, width * 17 / 20}, new int[]{height / 2, height / 3, height * 2 / 3}, 3));
        g.setColor(Color.WHITE);
        g.fillOval(width * 3 / 10, height * 9 / 20, Math.max(2, width / 25), Math.max(2, width / 25));
        g.dispose();
        return encode(img, name);
    }

    /** A weather icon (e.g. "10d"): sun or moon, cloud, rain or snow. */
    static byte[] icon(String code) {
        BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        String kind = code.length() >= 2 ? code.substring(0, 2) : "01";
        if (kind.equals("01") || kind.equals("02") || kind.equals("10")) {
            g.setColor(code.endsWith("n") ? new Color(0xdde3ea) : new Color(0xf7c21b));
            g.fillOval(6, 4, 26, 26);
        }
        if (!kind.equals("01")) {
            g.setColor(kind.equals("02") || kind.equals("03") ? new Color(0xe6e9ee) : new Color(0x9aa3ad));
            g.fillOval(10, 16, 22, 18);
            g.fillOval(22, 12, 22, 22);
            g.fillRect(18, 24, 22, 10);
        }
        if (kind.equals("09") || kind.equals("10") || kind.equals("11") || kind.equals("13")) {
            g.setColor(kind.equals("13") ? Color.WHITE : new Color(0x2f7fd8));
            g.setStroke(new BasicStroke(2));
            for (int x = 16; x <= 36; x += 10) g.drawLine(x, 38, x - 3, 46);
        }
        g.dispose();
        return encode(img, code + ".png");
    }

    /** The picture scaled down so its longer side is at most max pixels, in the format of the name. */
    static byte[] scaled(byte[] source, String name, int max) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(source));
            if (in == null) return source;
            double f = Math.min(1.0, (double) max / Math.max(in.getWidth(), in.getHeight()));
            int w = Math.max(1, (int) Math.round(in.getWidth() * f)), h = Math.max(1, (int) Math.round(in.getHeight() * f));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(in, 0, 0, w, h, null);
            g.dispose();
            return encode(out, name);
        } catch (IOException e) {
            return source;
        }
    }

    private static byte[] encode(BufferedImage img, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, name.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
