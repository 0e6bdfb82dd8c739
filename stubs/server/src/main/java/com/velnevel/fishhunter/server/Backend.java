// Part of the server stand-in (see StandInServer): the app's backend API, /a/<name>, over data held in memory.
// Accounts and sessions (the form field SessionID), profiles, catches and pins with their images, likes,
// comments, rates, shares, follows, notifications and interactions, contests, sonar records, reference data
// (species, baits, help) and support tickets. Answers follow the app's readers: {"result":"true",...} or
// {"result":"false","error":...}, lists as objects keyed "0","1",... (arrays where the app reads arrays).
package com.velnevel.fishhunter.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnevel.fishhunter.server.StandInServer.Fail;
import com.velnevel.fishhunter.server.StandInServer.J;
import com.velnevel.fishhunter.server.StandInServer.Req;

import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.velnevel.fishhunter.server.StandInServer.keyed;

final class Backend {

    private static final int CATCH = 10, PIN = 20, PROFILE = 30, PAGE_SIZE = 20, BAITS_VERSION = 1, SPECIES_VERSION = 1;
    private static final String[] SETTING_KEYS = {"n1", "n2", "n11", "n12", "n13", "n14", "n21", "n22", "n23", "n24"};

    // pk, name, water type, group, wiki name, habitat, bait
    private static final String[][] SPECIES = {
            {"1", "Walleye", "Fresh water", "Perch", "Walleye", "Lakes and large rivers", "Jigs and minnows"},
            {"2", "Largemouth bass", "Fresh water", "Bass", "Largemouth_bass", "Weedy lakes and ponds", "Plastic worms"},
            {"3", "Yellow perch", "Fresh water", "Perch", "Yellow_perch", "Lakes and ponds", "Worms"},
            {"4", "Northern pike", "Fresh water", "Pike", "Northern_pike", "Weedy bays and slow rivers", "Spoons and large minnows"},
            {"5", "Smallmouth bass", "Fresh water", "Bass", "Smallmouth_bass", "Rocky lakes and clear rivers", "Crayfish and tube jigs"},
            {"6", "Rainbow trout", "Fresh water", "Trout", "Rainbow_trout", "Cold streams and lakes", "Flies and spinners"},
            {"7", "Lake trout", "Fresh water", "Trout", "Lake_trout", "Deep cold lakes", "Spoons trolled deep"},
            {"8", "Muskellunge", "Fresh water", "Pike", "Muskellunge", "Large clear lakes and rivers", "Large bucktails"},
            {"9", "Channel catfish", "Fresh water", "Catfish", "Channel_catfish", "Rivers and reservoirs", "Cut bait"},
            {"10", "Atlantic salmon", "Salt and fresh water", "Salmon", "Atlantic_salmon", "North Atlantic and its rivers", "Flies"}};
    // pk, name, wiki name
    private static final String[][] BAITS = {
            {"1", "Jig", "Jig_(fishing)"}, {"2", "Minnow", "Minnow"}, {"3", "Worm", "Earthworm"}, {"4", "Spinner", "Spinnerbait"},
            {"5", "Crankbait", "Crankbait"}, {"6", "Spoon", "Spoon_lure"}, {"7", "Plastic worm", "Soft_plastic_bait"}, {"8", "Fly", "Artificial_fly"}};
    // category ("" = sonar help), page name ("" = the content is a video link), subject, text or video link
    private static final String[][] HELP = {
            {"Getting started", "log-a-catch", "Logging a catch", "Open Catches, press the plus button, add up to four photos, the species, bait, weight and length, then save. The catch is sent when you are online."},
            {"Getting started", "drop-a-pin", "Dropping a pin", "Long-press the map where you want the pin, choose its type (fishing spot, bait shop, hazard, marina, food or other), add notes and photos, then save."},
            {"Getting started", "", "Video: first steps", "http://www.youtube.com/v/MSS2Ffb1dzE"},
            {"Account", "private-account", "Private account", "With a private account only the people who follow you see your catches and pins."},
            {"Account", "contests", "Entering a contest", "Register once for contests, then pick one of your catches and one of its photos. Every user can vote once for each entry; the entry with the most votes at the end of the month wins."},
            {"", "sonar-wifi", "Connecting the sonar over WiFi", "Turn the sonar on in the water, join its WiFi network from the phone settings, then open Sonar."},
            {"", "sonar-bluetooth", "Connecting the sonar over Bluetooth", "Turn the sonar on in the water, enable Bluetooth, open Sonar and choose your sonar from the list."},
            {"", "sonar-views", "Sonar views", "Switch between the traditional, ice fishing, bottom mapping and directional views from the side menu."}};
    private static final Pattern VERSION_PARTS = Pattern.compile("\\d+");

    final World world = new World();
    final Images images = new Images();
    private final Map<String, Function<Req, Object>> api = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long started = now();
    private int lastId;
    private String latestVersion = "";

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, Item> catches = new LinkedHashMap<>(), pins = new LinkedHashMap<>();
    private final List<Act> likes = new ArrayList<>(), rates = new ArrayList<>(), shares = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<J> sonarUsage = new ArrayList<>(), sonarMetrics = new ArrayList<>(), tickets = new ArrayList<>(), reviews = new ArrayList<>();
    private final Map<String, J> devices = new LinkedHashMap<>();
    private final Set<String> mapSourceProviders = new LinkedHashSet<>();
    private final Map<String, J> facebookAccounts = new HashMap<>();

    static final class User {
        final int id;
        final long created = now();
        String email, password = "", fbId = "", screenName, homeCity = "", status = "", gender = "", profileImage = "", deviceToken = "", contestUserId, resetToken;
        Long dob;
        boolean privateAccount;
        int userType = 1, seenNote;
        double lastLat, lastLon;
        long lastTs;
        final Set<String> sonars = new LinkedHashSet<>();
        final Set<Integer> following = new LinkedHashSet<>();
        final Map<String, Boolean> settings = new HashMap<>();
        JsonObject contestProfile;

        User(int id) {
            this.id = id;
        }
    }

    /** A catch (type 10) or a pin (type 20). */
    static final class Item {
        final int id, type, owner;
        final long created = now();
        boolean live = true, isPrivate, locPrivate;
        String locName = "", notes = "", species = "", bait = "";
        double lat, lon, weight = -1, length = -1;
        int fkSpecies, fkBait, pinType;
        final List<String> images = new ArrayList<>();

        Item(int id, int type, int owner) {
            this.id = id;
            this.type = type;
            this.owner = owner;
        }
    }

    /** A like, a rate (value = rating) or a share (value = share type) of an object. */
    static final class Act {
        final int id, user, type, obj;
        int value;
        final long created = now();

        Act(int id, int user, int type, int obj, int value) {
            this.id = id;
            this.user = user;
            this.type = type;
            this.obj = obj;
            this.value = value;
        }
    }

    static final class Comment {
        int id, user, type, obj;
        String text;
        final long createdMillis = System.currentTimeMillis();
    }

    /** A notification of `to` about what `from` did, and the interaction of `from`; from 0 = a message of the app. */
    static final class Note {
        int id, type, from, to, objType, obj, rate, rateId;
        final long created = now();
        boolean hiddenTo, hiddenFrom;
        String content, image, link;
    }

    static final class Entry {
        int id, contest, user, catchId;
        String image, title, note;
        final long created = now();
        final Set<Integer> votes = new LinkedHashSet<>();
    }

    /** Every stored picture by name, the pictures drawn for reference data, and their scaled variants. */
    static final class Images {
        private static final Pattern VARIANT = Pattern.compile("(.+)_(thumb|bigthumb|hugethumb)(\\.\\w+)");
        private final Map<String, byte[]> store = new HashMap<>(), scaled = new HashMap<>();
        private final Set<String> drawn = new HashSet<>();
        private int count;

        /** Stores an uploaded picture under a new name with exactly one dot. */
        String add(byte[] bytes, SecureRandom random) {
            boolean png = bytes.length > 4 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P';
            String name = "img" + (++count) + "_" + Integer.toHexString(random.nextInt(0x1000000)) + (png ? ".png" : ".jpg");
            store.put(name, bytes);
            return name;
        }

        void draw(String name) {
            drawn.add(name);
        }

        boolean has(String name) {
            return store.containsKey(name) || drawn.contains(name);
        }

        /** The picture (a _thumb, _bigthumb or _hugethumb name gives it at 150, 320 or 640 pixels), or at most size pixels. */
        byte[] get(String name, int size) {
            Matcher variant = VARIANT.matcher(name);
            if (variant.matches() && has(variant.group(1) + variant.group(3))) {
                String kind = variant.group(2);
                name = variant.group(1) + variant.group(3);
                if (size == 0) size = kind.equals("thumb") ? 150 : kind.equals("bigthumb") ? 320 : 640;
            }
            byte[] source = store.get(name);
            if (source == null && drawn.contains(name)) store.put(name, source = World.picture(name, 800, 600));
            if (source == null || size <= 0) return source;
            final byte[] original = source;
            final String base = name;
            final int max = size;
            return scaled.computeIfAbsent(name + "@" + size, k -> World.scaled(original, base, max));
        }
    }

    Backend() {
        for (String[] s : SPECIES) images.draw(speciesPicture(s));
        api.put("sconnect", this::sconnect);
        api.put("signup", this::signup);
        api.put("resetps", this::resetPassword);
        api.put("GetMyUpdates", r -> {
            User me = me(r);
            return ok().with("nur", unread(me)).with("table_version", keyed(tableVersions())).with("user_data", user(me, me));
        });
        api.put("UpgradeToProVersion", r -> {
            User me = me(r);
            me.userType = 2;
            return ok().with("user_data", user(me, me));
        });
        api.put("GetAccountForUser", r -> {
            User me = me(r), target = target(r, "UserIDX", me);
            return ok().with("user_data", user(target, me)).with("catch_data", keyed(items(visible(catches, me, c -> c.owner == target.id), me)));
        });
        api.put("UpdateUserScreenName", r -> {
            User me = me(r);
            String name = r.p("ScreenName").trim();
            if (name.length() < 3) throw new Fail("The screen name must have at least 3 characters");
            User other = find(u -> u.screenName.equalsIgnoreCase(name));
            if (other != null && other != me) throw new Fail("This screen name is already taken");
            me.screenName = name;
            return ok();
        });
        api.put("ChangeUserPassword", r -> {
            User me = me(r);
            me.password = password(r.p("Password"));
            return ok();
        });
        api.put("SetHomeCity", r -> {
            me(r).homeCity = r.p("CityName").trim();
            return ok();
        });
        api.put("ChangePrivacyStatus", r -> {
            me(r).privateAccount = r.p("IsPrivate").equals("1");
            return ok();
        });
        api.put("EditAccountForUser", this::editAccount);

        api.put("UploadNewCatch", r -> saveItem(r, CATCH, false));
        api.put("UpdateCatch", r -> saveItem(r, CATCH, true));
        api.put("DeleteCatch", r -> {
            own(catches, r.i("CatchIDX", 0), me(r)).live = false;
            return ok();
        });
        api.put("GetCatchByIdx", r -> itemById(r, CATCH));
        api.put("GetCatchList_v2", r -> {
            User me = me(r);
            return page(ok(), "catch_data", visible(catches, me, c -> true), r.i("Page", 1), c -> item(c, me));
        });
        api.put("GetSortedCatches_v2", r -> sortedCatches(r, false));
        api.put("GetSortedCatchesForUsersImFollowing_v2", r -> sortedCatches(r, true));
        api.put("GetMyCatchList", r -> {
            User me = me(r);
            int min = r.i("MinCatchIDX", 0);
            return ok().with("catch_data", keyed(items(visible(catches, me, c -> c.owner == me.id && c.id > min), me)));
        });
        api.put("GetCatchesForUser", r -> {
            User me = me(r), target = target(r, "TargetUserIDX", me);
            return page(ok(), "catch_data", visible(catches, me, c -> c.owner == target.id), r.i("Page", 1), c -> item(c, me));
        });
        api.put("GetAllCatchesForUser", r -> {
            User me = me(r), target = target(r, "TargetUserIDX", me);
            return ok().with("catch_data", keyed(items(visible(catches, me, c -> c.owner == target.id), me)));
        });
        api.put("GetAllImages", r -> {
            User me = me(r);
            List<String> names = visible(catches, me, c -> c.owner == me.id).stream().flatMap(c -> c.images.stream())
                    .limit(Math.max(0, r.i("Limit", 200))).collect(Collectors.toList());
            return ok().with("image_data", keyed(names));
        });

        api.put("UploadNewPin", r -> saveItem(r, PIN, false));
        api.put("UpdatePin", r -> saveItem(r, PIN, true));
        api.put("DeletePin", r -> {
            own(pins, r.i("PinIDX", 0), me(r)).live = false;
            return ok();
        });
        api.put("GetPinByIdx", r -> itemById(r, PIN));
        api.put("GetPinsForUser", r -> {
            User me = me(r), target = target(r, "TargetUserIDX", me);
            int max = r.i("MaxPinIDX", 0), type = r.i("PinType", -1);
            return ok().with("pin_data", keyed(items(visible(pins, me, p -> p.owner == target.id && p.id > max && (type < 0 || p.pinType == type)), me)));
        });
        api.put("GetPinsAndCatchesForLocation", r -> pinsAndCatches(r, false));
        api.put("GetPinsAndCatchesForUsersImFollowing", r -> pinsAndCatches(r, true));

        api.put("UploadComment", this::comment);
        api.put("LikeObject", this::like);
        api.put("RateObject", this::rate);
        api.put("UploadShare", this::share);
        api.put("GetShareDataForUser", r -> {
            User me = me(r);
            long last = (long) r.d("LastShareIDX", 0);
            List<J> mine = shares.stream().filter(s -> s.user == me.id && s.id > last).map(s -> new J().with("pk_share", "" + s.id)
                    .with("fk_sharer", "" + s.user).with("share_object_type", "" + s.type).with("fk_share_item", "" + s.obj)
                    .with("share_type", "" + s.value).with("creation_timestamp", "" + s.created)).collect(Collectors.toList());
            return ok().with("share_data", keyed(mine));
        });
        api.put("FollowUser", r -> follow(r, true));
        api.put("UnfollowUser", r -> follow(r, false));
        api.put("GetFollowersForUser", r -> {
            User me = me(r), target = target(r, "TargetUserIDX", me);
            return ok().with("catch_data", keyed(userEntries(users.values().stream().filter(u -> u.following.contains(target.id)).collect(Collectors.toList()), me)));
        });
        api.put("GetFollowingForUser", r -> {
            User me = me(r), target = target(r, "TargetUserIDX", me);
            return ok().with("catch_data", keyed(userEntries(target.following.stream().map(users::get).collect(Collectors.toList()), me)));
        });
        api.put("GetSuggestedUsers_v2", r -> {
            User me = me(r);
            List<User> list = users.values().stream().filter(u -> u != me && !me.following.contains(u.id))
                    .sorted(Comparator.comparingInt((User u) -> -followers(u)).thenComparingLong(u -> -count(catches, u, false)).thenComparingInt(u -> u.id))
                    .collect(Collectors.toList());
            return page(ok(), "catch_data", list, r.i("Page", 1), u -> userEntry(u, me));
        });
        api.put("SearchForUser", r -> {
            User viewer = viewer(r);
            String term = r.p("SearchTerm").trim().toLowerCase(Locale.ROOT);
            boolean byEmail = r.p("SearchType").equals("email");
            List<User> found = term.isEmpty() ? List.of() : users.values().stream().filter(u -> byEmail
                    ? u.email.equalsIgnoreCase(term) : u.screenName.toLowerCase(Locale.ROOT).contains(term)).collect(Collectors.toList());
            return page(ok(), "user_data", found, r.i("Page", 1), u -> user(u, viewer));
        });
        api.put("SearchForUsersByDistance", r -> {
            User viewer = viewer(r);
            double lat = r.d("Lat", 0), lon = r.d("Lon", 0), distance = r.d("Distance", 0);
            List<User> near = users.values().stream().filter(u -> u.lastTs > 0 && World.metres(lat, lon, u.lastLat, u.lastLon) <= distance)
                    .sorted(Comparator.comparingDouble(u -> World.metres(lat, lon, u.lastLat, u.lastLon))).collect(Collectors.toList());
            return page(ok(), "catch_data", near, r.i("Page", 1), u -> userEntry(u, viewer));
        });

        api.put("GetMyNotifications", r -> notifications(r, false));
        api.put("GetMyInteractions", r -> notifications(r, true));
        api.put("DeleteAllNotifications", r -> {
            User me = me(r);
            notes.stream().filter(n -> n.to == me.id).forEach(n -> n.hiddenTo = true);
            return ok();
        });
        api.put("DeleteAllInteractions", r -> {
            User me = me(r);
            notes.stream().filter(n -> n.from == me.id).forEach(n -> n.hiddenFrom = true);
            return ok();
        });
        api.put("GetMyNotificationSettings", r -> {
            User me = me(r);
            J settings = new J();
            for (String key : SETTING_KEYS) settings.with(key, me.settings.getOrDefault(key, true));
            return ok().with("notification_settings", settings);
        });
        api.put("SetMyNotificationSettings", r -> {
            User me = me(r);
            JsonObject settings = jsonObject(r.p("Settings"));
            for (String key : SETTING_KEYS) {
                if (settings.has(key)) me.settings.put(key, settings.get(key).getAsString().matches("(?i)true|1"));
            }
            return ok();
        });
        api.put("c2dm/register.php", r -> {
            if (r.p("DeviceID").isEmpty() || r.p("RegistrationID").isEmpty()) throw new Fail("DeviceID and RegistrationID are required");
            User viewer = viewer(r);
            J device = new J().with("registration_id", r.p("RegistrationID")).with("os", r.p("OS")).with("app_name", r.p("AppName"))
                    .with("app_version", r.p("AppVersion")).with("fk_user", viewer == null ? null : viewer.id).with("creation_timestamp", now());
            devices.put(r.p("DeviceID"), device);
            return ok();
        });

        api.put("RegisterContest_API", r -> {
            User me = me(r);
            JsonObject data = jsonObject(r.p("UserData"));
            for (String key : new String[]{"first_name", "last_name", "handlename"}) {
                if (!data.has(key) || data.get(key).getAsString().isBlank()) throw new Fail("Please fill in your first name, last name and handle name");
            }
            me.contestProfile = data;
            if (me.contestUserId == null) me.contestUserId = String.valueOf(nextId());
            return ok().with("contest_api_user_id", me.contestUserId);
        });
        api.put("GetUserContestEntries_API", r -> {
            User me = me(r);
            // the v2 contest screens have no registration step: a session user gets a contest-system id on first use
            if (me.contestUserId == null) me.contestUserId = String.valueOf(nextId());
            List<J> mine = entries.stream().filter(e -> e.user == me.id).sorted(Comparator.comparingInt((Entry e) -> -e.id)).map(this::entry).collect(Collectors.toList());
            return ok().with("contest_api_user_id", me.contestUserId)
                    .with("user_contest_entries", mine.isEmpty() ? new J().with("error", "Entries could not be found") : keyed(mine));
        });
        api.put("EnterContest_API", this::enterContest);
        api.put("VoteContestEntry_API", r -> {
            User me = me(r);
            int id = r.i("EntryID", 0);
            Entry e = entries.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail("This entry does not exist"));
            if (!open(e.contest)) throw new Fail("Voting for this contest is closed");
            if (e.user == me.id) throw new Fail("You cannot vote for your own entry");
            if (!e.votes.add(me.id)) throw new Fail("You have already voted for this entry");
            return ok();
        });
        api.put("GetEnteredContestByCatchIDX_API", r -> {
            me(r);
            int catchId = r.i("CatchIDX", 0);
            return ok().with("contest_entries", keyed(entries.stream().filter(e -> e.catchId == catchId).map(this::entry).collect(Collectors.toList())));
        });

        api.put("UploadSonarList", r -> {
            User me = me(r);
            strings(r.p("SonarList")).stream().filter(s -> !s.isBlank()).forEach(me.sonars::add);
            return ok();
        });
        api.put("UploadSonarUsage", r -> {
            User me = me(r);
            int id = nextId();
            String mac = r.p("sonarMacAddress");
            if (!mac.isBlank() && !mac.equals("AAAAAAAAAAAA")) me.sonars.add(mac);
            sonarUsage.add(new J().with("pk_sonar_usage", id).with("fk_user", me.id).with("sonar_version", r.p("sonarVersion"))
                    .with("sonar_mac_address", mac).with("sonar_start_timestamp", r.d("sonarStartTimestamp", now()))
                    .with("sonar_stop_timestamp", r.p("sonarStopTimestamp").isEmpty() ? null : r.d("sonarStopTimestamp", 0))
                    .with("sonar_mode", r.p("sonarMode")).with("sonar_status", r.p("sonarStatus")));
            return ok().with("fkSonarUsage", id);
        });
        api.put("UploadSonarMetrics", r -> {
            User me = me(r);
            int id = nextId();
            sonarMetrics.add(new J().with("pk_sonar_metrics", id).with("fk_user", me.id).with("sonar_version", r.p("sonarVersion"))
                    .with("sonar_mac_address", r.p("sonarMacAddress")).with("creation_timestamp", r.d("creationTimestamp", now()))
                    .with("sonar_item", r.p("sonarItem")).with("sonar_value", r.d("sonarValue", 0)).with("sonar_status", r.p("sonarStatus")));
            return ok().with("pkSonarMetrics", id);
        });
        api.put("GetSonarUsage", r -> {
            User me = me(r);
            int min = r.i("minPk", 0);
            return ok().with("sonarUsage", keyed(sonarUsage.stream().filter(u -> (int) u.get("fk_user") == me.id && (int) u.get("pk_sonar_usage") > min).collect(Collectors.toList())));
        });

        api.put("GetSpeciesList", r -> {
            List<J> list = new ArrayList<>();
            for (String[] s : SPECIES) {
                String picture = speciesPicture(s);
                list.add(new J().with("pk_species", s[0]).with("species_name", s[1]).with("picture", picture).with("picture_thumb", picture.replace(".", "_thumb.")));
            }
            return ok().with("version_number", String.valueOf(SPECIES_VERSION)).with("species_data", list);
        });
        api.put("GetSpeciesDetails", r -> {
            for (String[] s : SPECIES) {
                if (s[0].equals(r.p("SpeciesIDX").trim())) {
                    return ok().with("species_data", new J().with("pk_species", s[0]).with("species_name", s[1]).with("water_type", s[2])
                            .with("species_group", s[3]).with("picture", speciesPicture(s)).with("species_wiki_name", s[4])
                            .with("species_habitat", s[5]).with("species_bait", s[6]));
                }
            }
            throw new Fail("This species does not exist");
        });
        api.put("GetBaitsList", r -> {
            List<J> list = new ArrayList<>();
            for (String[] b : BAITS) list.add(new J().with("pk_bait", b[0]).with("bait_name", b[1]).with("bait_wiki", b[2]));
            return ok().with("version_number", String.valueOf(BAITS_VERSION)).with("bait_data", list);
        });
        api.put("GetHelpContent", r -> {
            Map<String, List<J>> byCategory = new LinkedHashMap<>();
            for (String[] h : HELP) if (!h[0].isEmpty()) byCategory.computeIfAbsent(h[0], k -> new ArrayList<>()).add(helpItem(h, r));
            List<J> categories = new ArrayList<>();
            byCategory.forEach((title, items) -> categories.add(new J().with("help_category_title", title).with("creation_timestamp", started).with("help_items", keyed(items))));
            return ok().with("help_data", keyed(categories));
        });
        api.put("GetSonarHelpContent", r -> {
            List<J> items = new ArrayList<>();
            for (String[] h : HELP) if (h[0].isEmpty()) items.add(helpItem(h, r));
            return ok().with("help_data", keyed(items));
        });
        api.put("GetMoonCycles", World::moonCycles);
        api.put("geocoding", r -> {
            if (r.p("UrlString").isBlank()) throw new Fail("UrlString is missing");
            return world.geocode(r.p("UrlString"));
        });

        api.put("FishHunterSupportSubmission", r -> {
            String content = r.p("support_content").isBlank() ? r.p("description") : r.p("support_content");
            if (content.isBlank()) throw new Fail("Please describe your issue");
            User viewer = viewer(r);
            J ticket = new J().with("pk_ticket", nextId()).with("fk_user", viewer == null ? r.p("UserIDX") : String.valueOf(viewer.id))
                    .with("issue", r.p("issue")).with("sonar_model", r.p("sonar_model").isEmpty() ? r.p("model") : r.p("sonar_model"))
                    .with("app_version", r.p("app_version")).with("device_type", r.p("device_type")).with("os_version", r.p("os_version"))
                    .with("language", r.p("language")).with("support_content", content.trim()).with("creation_timestamp", now());
            tickets.add(ticket);
            return ok().with("error", "");
        });
        api.put("SubmitAndroidReview", r -> {
            int rating = r.i("rating", 0);
            if (rating < 1 || rating > 5) throw new Fail("The rating must be from 1 to 5");
            User viewer = viewer(r);
            reviews.add(new J().with("rating", rating).with("content", r.p("content")).with("fk_user", viewer == null ? null : viewer.id).with("creation_timestamp", now()));
            return ok();
        });
        api.put("uploadMapTileSourceData", r -> {
            for (String code : r.p("provider_list").split(",")) if (!code.isBlank()) mapSourceProviders.add(code.trim());
            return ok();
        });
        api.put("RequestNewAccessToken", r -> ok().with("issued_at", String.valueOf(System.currentTimeMillis()))
                .with("access_token", token()).with("expires_in", "3600"));
    }

    /** The answer to /a/<name>. */
    Object api(String name, Req r) {
        Function<Req, Object> handler = api.get(name);
        try {
            if (handler == null) throw new Fail("Unknown request " + name);
            return handler.apply(r);
        } catch (Fail f) {
            return new J().with("result", "false").with("error", f.getMessage());
        }
    }

    // ---- accounts ----

    /** Facebook's side: the access token its login hands back for the account (id, email) signed in there. */
    String facebookSignIn(String id, String email) {
        String token = token();
        facebookAccounts.put(token, new J().with("id", id).with("email", email));
        return token;
    }

    /** Facebook Graph me: the account of the access token (as Graph, an OAuth error for an unknown token). */
    J facebookMe(Req r) {
        // Unlike the Graph API, which returns the fields named in the request's fields parameter
        // (id and name when none are named), this always answers with the id and email stored by
        // facebookSignIn and ignores any fields parameter.
        J me = facebookAccounts.get(r.p("access_token"));
        return me != null ? me : new J().with("error", new J().with("message", "Invalid OAuth access token.").with("type", "OAuthException").with("code", 190));
    }

    private Object sconnect(Req r) {
        String version = r.p("AppVersion").trim();
        if (compareVersions(version, latestVersion) > 0) latestVersion = version;
        User u;
        int login = 1;
        if (!r.p("FbID").isEmpty()) {
            u = find(x -> x.fbId.equals(r.p("FbID")));
            if (u == null) {
                u = find(x -> x.email.equalsIgnoreCase(r.p("FbEmail").trim()));
                if (u == null) return new J().with("login", 2);
                if (!u.fbId.isEmpty()) return new J().with("login", 4);
                u.fbId = r.p("FbID");
                login = 3;
            }
        } else {
            u = find(x -> x.email.equalsIgnoreCase(r.p("id").trim()));
            if (u == null || u.password.isEmpty() || !u.password.equals(r.p("ps"))) return new J().with("login", 0);
        }
        if (!r.p("DeviceTokenID").isEmpty()) u.deviceToken = r.p("DeviceTokenID");
        String session = token();
        sessions.put(session, u.id);
        return new J().with("login", login).with("session_key", session).with("latest_version", latestVersion)
                .with("image_hosting_url", r.origin + "/images/").with("token_key", u.deviceToken).with("user_status", u.status)
                .with("table_version", tableVersions()).with("user_data", user(u, u));
    }

    private Object signup(Req r) {
        String name = r.p("ScreenName").trim(), email = r.p("Email").trim(), fb = r.p("FbID");
        if (name.length() < 3) throw new Fail("The screen name must have at least 3 characters");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address");
        String password = fb.isEmpty() ? password(r.p("Password")) : "";
        if (find(u -> u.email.equalsIgnoreCase(email)) != null) throw new Fail("An account with this email already exists");
        if (find(u -> u.screenName.equalsIgnoreCase(name)) != null) throw new Fail("This screen name is already taken");
        if (!fb.isEmpty() && find(u -> u.fbId.equals(fb)) != null) throw new Fail("This Facebook account already has an account");
        User u = new User(nextId());
        u.screenName = name;
        u.email = email;
        u.password = password;
        u.fbId = fb;
        users.put(u.id, u);
        Note welcome = note(999, null, u.id, 0, 0);
        welcome.content = "Welcome, " + name + "! Log your catches, drop pins and follow other anglers.";
        return ok();
    }

    private Object resetPassword(Req r) {
        User u = find(x -> x.email.equalsIgnoreCase(r.p("email").trim()));
        if (u == null) throw new Fail("No account was found for this email");
        u.resetToken = token();
        return ok();
    }

    private Object editAccount(Req r) {
        User me = me(r);
        if (r.p("UserDob").matches("-?\\d+")) me.dob = Long.parseLong(r.p("UserDob"));
        if (!r.p("SonarSerialNumber").isBlank()) me.sonars.add(r.p("SonarSerialNumber").trim());
        byte[] picture = r.files.get("ufile[]");
        if (picture == null) return ok();
        me.profileImage = images.add(picture, random);
        return ok().with("uploaded_images", keyed(List.of(me.profileImage)));
    }

    private static String password(String password) {
        if (password.length() < 6 || password.length() > 20) throw new Fail("The password must have 6 to 20 characters");
        return password;
    }

    private User me(Req r) {
        String session = r.p("SessionID");
        if (session.isEmpty()) throw new Fail("Undefined SessionID");
        Integer id = sessions.get(session);
        if (id == null) throw new Fail("Invalid SessionID");
        return users.get(id);
    }

    /** The logged-in user when a valid SessionID came, else null (calls that need no session). */
    private User viewer(Req r) {
        Integer id = sessions.get(r.p("SessionID"));
        return id == null ? null : users.get(id);
    }

    private User target(Req r, String field, User me) {
        if (r.p(field).isBlank()) return me;
        User u = users.get(r.i(field, 0));
        if (u == null) throw new Fail("This user does not exist");
        return u;
    }

    private User find(Predicate<User> p) {
        return users.values().stream().filter(p).findFirst().orElse(null);
    }

    private List<J> tableVersions() {
        return List.of(new J().with("version_name", "baits").with("version_number", BAITS_VERSION),
                new J().with("version_name", "species").with("version_number", SPECIES_VERSION));
    }

    private int followers(User u) {
        return (int) users.values().stream().filter(x -> x.following.contains(u.id)).count();
    }

    private long count(Map<Integer, Item> items, User u, boolean privateOnes) {
        return items.values().stream().filter(i -> i.live && i.owner == u.id && i.isPrivate == privateOnes).count();
    }

    /** The user object as viewer sees it (the follow flags are the viewer's). */
    private J user(User u, User viewer) {
        String thumb = u.profileImage.contains(".") ? u.profileImage.replace(".", "_bigthumb.") : "";
        J j = new J().with("home_city", u.homeCity).with("isUserImFollowing", viewer != null && viewer.following.contains(u.id))
                .with("is_private_account", u.privateAccount ? "1" : "0").with("number_of_public_pins", count(pins, u, false))
                .with("number_of_private_pins", count(pins, u, true)).with("number_of_private_catches", count(catches, u, true))
                .with("user_last_location_timestamp", u.lastTs).with("user_last_location_lon", u.lastLon).with("user_last_location_lat", u.lastLat)
                .with("has_sonar", !u.sonars.isEmpty()).with("number_following", u.following.size()).with("number_of_followers", followers(u))
                .with("user_type", u.userType).with("pk_user", u.id).with("user_dob_timestamp", u.dob).with("user_status_message", u.status)
                .with("user_profile_image", u.profileImage).with("user_profile_image_thumb", thumb)
                .with("number_of_public_catches", count(catches, u, false)).with("user_gender", u.gender).with("user_screen_name", u.screenName)
                .with("creation_timestamp", u.created).with("isUserFollowingMe", viewer != null && u.following.contains(viewer.id))
                .with("isUserBlockingMe", false).with("isUserImBlocking", false);
        return viewer == u ? j.with("id", u.fbId).with("email", u.email) : j;
    }

    // ---- catches and pins ----

    private Object saveItem(Req r, int type, boolean update) {
        User me = me(r);
        Item it = update ? own(type == CATCH ? catches : pins, r.i(type == CATCH ? "CatchIDX" : "PinIDX", 0), me) : new Item(nextId(), type, me.id);
        if (type == CATCH) {
            it.locName = r.p("CatchLocationName").trim();
            it.lat = r.d("CatchLat", 0);
            it.lon = r.d("CatchLon", 0);
            it.fkSpecies = r.i("FkSpecies", 0);
            it.species = r.p("SpeciesName").isBlank() ? tableName(SPECIES, it.fkSpecies) : r.p("SpeciesName");
            it.fkBait = r.i("FkBait", 0);
            it.bait = r.p("BaitName").isBlank() ? tableName(BAITS, it.fkBait) : r.p("BaitName");
            it.weight = r.d("CatchWeight", -1);
            it.length = r.d("CatchLength", -1);
            it.notes = r.p("CatchNotes");
            it.locPrivate = r.p("IsLocationPrivate").equals("1");
        } else {
            it.locName = r.p("LocationName").trim();
            it.lat = r.d("PinLat", 0);
            it.lon = r.d("PinLon", 0);
            it.pinType = r.i("PinType", 6);
            it.notes = r.p("PinNote");
            strings(r.p("ImageNames")).stream().filter(images::has).limit(4).forEach(it.images::add);
        }
        it.isPrivate = r.p("IsPrivate").equals("1");
        if (r.p("DeleteAllImages").equals("1")) it.images.clear();
        String part = type == CATCH ? "ufile" : "pin_photo";
        for (int slot = 0; slot < 4; slot++) {
            byte[] picture = r.files.get(part + "[" + slot + "]");
            if (picture == null) continue;
            String name = images.add(picture, random);
            if (update && slot < it.images.size()) it.images.set(slot, name);
            else if (it.images.size() < 4) it.images.add(name);
        }
        (type == CATCH ? catches : pins).put(it.id, it);
        if (it.lat != 0 || it.lon != 0) {
            me.lastLat = it.lat;
            me.lastLon = it.lon;
            me.lastTs = now();
            world.learn(it.locName, it.lat, it.lon);
        }
        return type == CATCH ? ok().with("pk_catch", String.valueOf(it.id)).with("uploaded_images", keyed(it.images))
                : ok().with("pk_pin", String.valueOf(it.id)).with("uploaded_pin_images", keyed(it.images));
    }

    private Item own(Map<Integer, Item> items, int id, User me) {
        Item it = items.get(id);
        if (it == null || !it.live || it.owner != me.id) throw new Fail("This " + (items == catches ? "catch" : "pin") + " does not exist");
        return it;
    }

    private Object itemById(Req r, int type) {
        User me = me(r);
        int id = r.i(type == CATCH ? "CatchIDX" : "PinIDX", 0);
        Item it = (type == CATCH ? catches : pins).get(id);
        if (it == null) throw new Fail("This " + (type == CATCH ? "catch" : "pin") + " does not exist");
        String key = type == CATCH ? "catch_data" : "pin_data";
        if (!visible(it, me)) return ok().with(key, new J().with(type == CATCH ? "pk_catch" : "pk_pin", String.valueOf(id)).with(type == CATCH ? "catch_status" : "pin_status", "2"));
        return ok().with(key, item(it, me));
    }

    private boolean visible(Item it, User viewer) {
        if (!it.live) return false;
        if (viewer != null && viewer.id == it.owner) return true;
        if (it.isPrivate) return false;
        User owner = users.get(it.owner);
        return !owner.privateAccount || viewer != null && viewer.following.contains(owner.id);
    }

    /** The live objects viewer may see that match, newest first. */
    private List<Item> visible(Map<Integer, Item> items, User viewer, Predicate<Item> match) {
        return items.values().stream().filter(it -> visible(it, viewer) && match.test(it))
                .sorted(Comparator.comparingLong((Item it) -> -it.created).thenComparingInt(it -> -it.id)).collect(Collectors.toList());
    }

    private List<J> items(List<Item> list, User viewer) {
        return list.stream().map(it -> item(it, viewer)).collect(Collectors.toList());
    }

    private Item object(int type, int id) {
        Item it = type == CATCH ? catches.get(id) : type == PIN ? pins.get(id) : null;
        return it != null && it.live ? it : null;
    }

    /** A catch or pin as viewer sees it, with its owner, images, likes, rates, shares, comments and contest. */
    private J item(Item it, User viewer) {
        boolean catchItem = it.type == CATCH, mine = viewer != null && viewer.id == it.owner;
        List<J> pictures = new ArrayList<>();
        for (String name : it.images) {
            pictures.add(new J().with(catchItem ? "catch_image_name" : "pin_image_name", name).with(catchItem ? "fk_catch" : "fk_pin", String.valueOf(it.id)));
        }
        List<J> thread = comments.stream().filter(c -> c.type == it.type && c.obj == it.id).map(this::commentJson).collect(Collectors.toList());
        J j = new J();
        if (catchItem) {
            boolean showPlace = mine || !it.locPrivate;
            Entry entry = entries.stream().filter(e -> e.catchId == it.id).reduce((a, b) -> b).orElse(null);
            j.with("pk_catch", String.valueOf(it.id)).with("species_name", it.species).with("bait_name", it.bait).with("catch_notes", it.notes)
                    .with("catch_location_name", it.locName).with("catch_lat", showPlace ? it.lat : null).with("catch_lon", showPlace ? it.lon : null)
                    .with("creation_timestamp", it.created).with("is_location_private", it.locPrivate ? "1" : "0").with("is_private", it.isPrivate ? "1" : "0")
                    .with("fk_species", it.fkSpecies).with("fk_bait", it.fkBait).with("catch_weight", it.weight).with("catch_length", it.length)
                    .with("catch_status", it.live ? "1" : "2").with("numberOfComments", thread.size())
                    .with("fk_contest", entry == null ? null : String.valueOf(entry.contest)).with("is_contest_winner", entry != null && winner(entry));
        } else {
            j.with("pk_pin", String.valueOf(it.id)).with("pin_notes", it.notes).with("pin_location_name", it.locName)
                    .with("creation_timestamp", it.created).with("pin_lat", it.lat).with("pin_lon", it.lon).with("pin_type", it.pinType)
                    .with("is_private", it.isPrivate ? "1" : "0").with("pin_status", it.live ? "1" : "2").with("number_of_comments", thread.size());
        }
        return j.with("image_data", keyed(pictures)).with("user_data", user(users.get(it.owner), viewer))
                .with("didShare", viewer != null && shares.stream().anyMatch(s -> s.user == viewer.id && s.type == it.type && s.obj == it.id) ? "1" : "0")
                .with("number_of_likes", acts(likes, it).size()).with("did_like", viewer != null && act(likes, it, viewer) != null)
                .with("is_rated", viewer != null && act(rates, it, viewer) != null).with("average_rate", averageRate(it))
                .with("comment_data", keyed(thread));
    }

    /** The catch filters of the sorted lists and the map (the place is checked by within). */
    private boolean catchFilter(Item c, Req r) {
        Set<String> species = strings(r.p("SpeciesTypes")), baits = strings(r.p("BaitTypes"));
        if (r.p("CatchesWithImageOnly").equals("1") && c.images.isEmpty()) return false;
        if (!species.isEmpty() && !species.contains(String.valueOf(c.fkSpecies))) return false;
        if (!baits.isEmpty() && !baits.contains(String.valueOf(c.fkBait))) return false;
        if (c.weight < r.d("Weight", -1) || c.length < r.d("Length", -1)) return false;
        if (!r.p("StartDay").isEmpty() && c.created < r.d("StartDay", 0)) return false;
        if (!r.p("EndDay").isEmpty() && c.created >= r.d("EndDay", 0) + 86400) return false;
        if (!r.p("StartTime").isEmpty() && !r.p("EndTime").isEmpty()) {
            long start = Math.floorMod((long) r.d("StartTime", 0), 86400), end = Math.floorMod((long) r.d("EndTime", 0), 86400);
            long time = Math.floorMod(c.created, 86400);
            if (start <= end ? time < start || time > end : time < start && time > end) return false;
        }
        return true;
    }

    /** Within Distance metres of Lat/Lon (when sent), counting only places the viewer may see. */
    private boolean within(Item it, Req r, User viewer) {
        if (r.p("Lat").isEmpty() || r.p("Lon").isEmpty() || r.p("Distance").isEmpty()) return true;
        if (it.locPrivate && (viewer == null || viewer.id != it.owner)) return false;
        return World.metres(r.d("Lat", 0), r.d("Lon", 0), it.lat, it.lon) <= r.d("Distance", 0);
    }

    private Object sortedCatches(Req r, boolean followedOnly) {
        User me = me(r);
        Set<String> excluded = strings(r.p("ExcludedUsers"));
        List<Item> list = visible(catches, me, c -> (!followedOnly || me.following.contains(c.owner) && !excluded.contains(String.valueOf(c.owner)))
                && catchFilter(c, r) && within(c, r, me));
        return page(ok(), "catch_data", list, r.i("Page", 1), c -> item(c, me));
    }

    private Object pinsAndCatches(Req r, boolean followedOnly) {
        User me = me(r);
        Set<String> pinTypes = strings(r.p("PinTypes")), objectTypes = strings(r.p("ObjectType")), left = strings(r.p("DiscludedUsers"));
        int minimumRating = r.i("MinimumRating", 0);
        Predicate<Item> common = it -> (!followedOnly || me.following.contains(it.owner) && !left.contains(String.valueOf(it.owner)))
                && within(it, r, me) && averageRate(it) >= minimumRating;
        List<Item> pinList = objectTypes.isEmpty() || objectTypes.contains("20")
                ? visible(pins, me, p -> common.test(p) && (pinTypes.isEmpty() || pinTypes.contains(String.valueOf(p.pinType)))) : List.of();
        List<Item> catchList = objectTypes.isEmpty() || objectTypes.contains("10") ? visible(catches, me, c -> common.test(c) && catchFilter(c, r)) : List.of();
        return ok().with("pin_data", keyed(items(pinList.subList(0, Math.min(300, pinList.size())), me)))
                .with("catch_data", keyed(items(catchList.subList(0, Math.min(300, catchList.size())), me)));
    }

    // ---- comments, likes, rates, shares, follows ----

    private Item reachable(Req r, String typeField, String idField) {
        Item it = object(r.i(typeField, 0), r.i(idField, 0));
        if (it == null || !visible(it, me(r))) throw new Fail("This catch or pin does not exist any more");
        return it;
    }

    private Object comment(Req r) {
        User me = me(r);
        Item it = reachable(r, "ObjectType", "ObjectIDX");
        if (r.p("Comment").isBlank()) throw new Fail("Please write a comment");
        Comment c = new Comment();
        c.id = nextId();
        c.user = me.id;
        c.type = it.type;
        c.obj = it.id;
        c.text = r.p("Comment").trim();
        comments.add(c);
        note(it.type == CATCH ? 14 : 24, me, it.owner, it.type, it.id);
        return ok().with("comment_data", keyed(comments.stream().filter(x -> x.type == it.type && x.obj == it.id).map(this::commentJson).collect(Collectors.toList())));
    }

    private J commentJson(Comment c) {
        return new J().with("pk_comment", c.id).with("fk_commentor", c.user).with("object_type", c.type).with("fk_object", c.obj)
                .with("object_comment", c.text).with("comment_status", 1).with("creation_timestamp", c.createdMillis)
                .with("commentor_data", user(users.get(c.user), null));
    }

    private Object like(Req r) {
        User me = me(r);
        Item it = reachable(r, "ObjectType", "ObjectIDX");
        Act like = act(likes, it, me);
        if (like == null) {
            likes.add(like = new Act(nextId(), me.id, it.type, it.id, 1));
            note(it.type == CATCH ? 11 : 21, me, it.owner, it.type, it.id);
        }
        return ok().with("likeIDX", String.valueOf(like.id)).with("like_data", new J().with("number_of_likes", String.valueOf(acts(likes, it).size())));
    }

    private Object rate(Req r) {
        User me = me(r);
        Item it = reachable(r, "ObjectType", "ObjectIDX");
        int rating = r.i("Rating", 0);
        if (rating < 1 || rating > 5) throw new Fail("The rating must be from 1 to 5");
        Act rate = act(rates, it, me);
        if (rate == null) {
            rates.add(rate = new Act(nextId(), me.id, it.type, it.id, rating));
            Note n = note(it.type == CATCH ? 12 : 22, me, it.owner, it.type, it.id);
            if (n != null) {
                n.rate = rating;
                n.rateId = rate.id;
            }
        }
        rate.value = rating;
        return ok().with("rateIDX", String.valueOf(rate.id)).with("rate_data", new J().with("average_rate", averageRate(it)));
    }

    private Object share(Req r) {
        User me = me(r);
        int type = r.i("ShareObjectType", 0), id = r.i("ShareObjectIDX", 0), shareType = r.i("ShareType", 0);
        if (shareType < 1 || shareType > 3) throw new Fail("Unknown share type");
        int owner;
        if (type == PROFILE) {
            if (!users.containsKey(id)) throw new Fail("This user does not exist");
            owner = id;
        } else {
            Item it = reachable(r, "ShareObjectType", "ShareObjectIDX");
            owner = it.owner;
        }
        Act share = new Act(nextId(), me.id, type, id, shareType);
        shares.add(share);
        if (type != PROFILE) note(type == CATCH ? 13 : 23, me, owner, type, id);
        return ok().with("share_data", new J().with("pk_share", String.valueOf(share.id)));
    }

    private List<Act> acts(List<Act> list, Item it) {
        return list.stream().filter(a -> a.type == it.type && a.obj == it.id).collect(Collectors.toList());
    }

    private Act act(List<Act> list, Item it, User u) {
        return list.stream().filter(a -> a.type == it.type && a.obj == it.id && a.user == u.id).findFirst().orElse(null);
    }

    private double averageRate(Item it) {
        double average = acts(rates, it).stream().mapToInt(a -> a.value).average().orElse(0);
        return Math.round(average * 100) / 100.0;
    }

    private Object follow(Req r, boolean follow) {
        User me = me(r);
        User other = users.get(r.i("TargetUserIDX", 0));
        if (other == null) throw new Fail("This user does not exist");
        if (other == me) throw new Fail("You cannot follow yourself");
        if (follow ? me.following.add(other.id) : me.following.remove(other.id)) note(follow ? 1 : 2, me, other.id, 0, 0);
        return ok().with("user_data", user(me, me));
    }

    /** A user in the user lists: the user's latest catch the viewer may see, or only the user. */
    private J userEntry(User u, User viewer) {
        List<Item> latest = visible(catches, viewer, c -> c.owner == u.id);
        return latest.isEmpty() ? new J().with("user_data", user(u, viewer)) : item(latest.get(0), viewer);
    }

    private List<J> userEntries(List<User> list, User viewer) {
        return list.stream().map(u -> userEntry(u, viewer)).collect(Collectors.toList());
    }

    // ---- notifications ----

    /** Records what from did to `to` (nothing about oneself); `to`'s settings decide whether `to` is told. */
    private Note note(int type, User from, int to, int objType, int obj) {
        if (from != null && from.id == to) return null;
        Note n = new Note();
        n.id = nextId();
        n.type = type;
        n.from = from == null ? 0 : from.id;
        n.to = to;
        n.objType = objType;
        n.obj = obj;
        n.hiddenTo = !users.get(to).settings.getOrDefault("n" + type, true);
        notes.add(n);
        return n;
    }

    private int unread(User me) {
        return (int) notes.stream().filter(n -> n.to == me.id && !n.hiddenTo && n.id > me.seenNote).count();
    }

    private Object notifications(Req r, boolean interactions) {
        User me = me(r);
        List<Note> rows = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (interactions ? n.from == me.id && !n.hiddenFrom : n.to == me.id && !n.hiddenTo) rows.add(n);
        }
        if (!interactions && !rows.isEmpty()) me.seenNote = Math.max(me.seenNote, rows.get(0).id);
        return page(ok(), "notification_data", rows, r.i("Page", 1), n -> {
            J j = new J().with("pk_notification", n.id).with("notification_type", n.type).with("creation_timestamp", n.created);
            if (n.type == 999) {
                return j.with("generic_message_content", n.content).with("generic_message_image", n.image).with("generic_message_info_link", n.link);
            }
            int other = interactions ? n.to : n.from;
            j.with("fk_user", other).with("user_data", user(users.get(other), me));
            if (n.rate > 0) j.with("user_rate", n.rate).with("fk_rate", n.rateId);
            Item it = n.objType == CATCH ? catches.get(n.obj) : n.objType == PIN ? pins.get(n.obj) : null;
            return it == null ? j : j.with(it.type == CATCH ? "catch_data" : "pin_data", item(it, me));
        });
    }

    // ---- contests: one per calendar month (UTC), id yyyymm; the entry with the most votes wins ----

    private static int currentContest() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return today.getYear() * 100 + today.getMonthValue();
    }

    private static boolean open(int contest) {
        return contest == currentContest();
    }

    private List<Entry> entriesOf(int contest) {
        return entries.stream().filter(e -> e.contest == contest)
                .sorted(Comparator.comparingInt((Entry e) -> -e.votes.size()).thenComparingInt(e -> e.id)).collect(Collectors.toList());
    }

    private boolean winner(Entry e) {
        List<Entry> ranked = entriesOf(e.contest);
        return !open(e.contest) && ranked.get(0) == e && !e.votes.isEmpty();
    }

    private J contest(int id) {
        LocalDate first;
        try {
            first = LocalDate.of(id / 100, id % 100, 1);
        } catch (DateTimeException e) {
            throw new Fail("This contest does not exist");
        }
        List<Entry> ranked = entriesOf(id);
        String month = first.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + first.getYear();
        J j = new J().with("pk_contest", id).with("contest_name", "Catch of the month: " + month)
                .with("contest_description", "Enter a photo of one of your catches. Everyone can vote once for each entry; the entry with the most votes at the end of " + month + " wins.")
                .with("contest_start", first.toEpochDay() * 86400).with("contest_end", first.plusMonths(1).toEpochDay() * 86400 - 1)
                .with("creation_timestamp", first.toEpochDay() * 86400).with("number_of_entries", ranked.size());
        String[] prizes = {"A FishHunter sonar", "A tackle box", "A fishing cap"};
        for (int k = 1; k <= 3; k++) {
            String picture = "prize" + k + "_" + id + ".jpg";
            images.draw(picture);
            j.with("prize" + k + "_details", k + ". place: " + prizes[k - 1]).with("prize" + k + "_image", picture);
        }
        images.draw("contest_" + id + ".jpg");
        return j.with("contest_status", open(id)).with("contest_image", "contest_" + id + ".jpg")
                .with("catch_image", ranked.isEmpty() ? null : ranked.get(0).image);
    }

    private J entry(Entry e) {
        User u = users.get(e.user);
        String handle = u.contestProfile != null && u.contestProfile.has("handlename") ? u.contestProfile.get("handlename").getAsString() : u.screenName;
        return new J().with("pk_contestant", String.valueOf(e.id)).with("fk_contest", String.valueOf(e.contest)).with("fk_user", u.contestUserId)
                .with("fk_catch", e.catchId).with("entry_title", e.title).with("entry_image", e.image).with("contest_note", e.note)
                .with("user_name", handle).with("user_profile_image", u.profileImage).with("total_votes", e.votes.size())
                .with("is_winner", winner(e)).with("creation_timestamp", e.created).with("contest_data", contest(e.contest));
    }

    /** GET .../contests/current: a bare array. */
    List<J> currentContests() {
        return List.of(contest(currentContest()));
    }

    /** GET .../contests/entries/id/<id>/number/<page>/length/<length>: a bare array, most votes first. */
    List<J> contestEntries(int contest, int page, int length) {
        List<Entry> ranked = entriesOf(contest);
        int from = Math.min(Math.max(page - 1, 0) * Math.max(length, 1), ranked.size()), to = Math.min(from + Math.max(length, 1), ranked.size());
        return ranked.subList(from, to).stream().map(this::entry).collect(Collectors.toList());
    }

    private Object enterContest(Req r) {
        User me = me(r);
        JsonObject data = jsonObject(r.p("ContestData"));
        if (me.contestUserId == null) throw new Fail("Please register for contests first");
        int contest = data.has("ContestID") ? data.get("ContestID").getAsInt() : 0;
        if (!open(contest)) throw new Fail("This contest is closed");
        Item c = own(catches, data.has("CatchIDX") ? data.get("CatchIDX").getAsInt() : 0, me);
        String image = data.has("SelectedImageName") ? data.get("SelectedImageName").getAsString() : "";
        if (c.images.isEmpty()) throw new Fail("This catch has no photo");
        if (!c.images.contains(image)) image = c.images.get(0);
        String title = data.has("EntryTitle") ? data.get("EntryTitle").getAsString().trim() : "";
        if (title.isEmpty()) throw new Fail("Please give your entry a title");
        if (entries.stream().anyMatch(e -> e.contest == contest && e.user == me.id)) throw new Fail("You have already entered this contest");
        Entry e = new Entry();
        e.id = nextId();
        e.contest = contest;
        e.user = me.id;
        e.catchId = c.id;
        e.image = image;
        e.title = title;
        e.note = data.has("EntryDescription") ? data.get("EntryDescription").getAsString() : "";
        entries.add(e);
        return ok();
    }

    // ---- reference data ----

    private static String speciesPicture(String[] species) {
        return species[1].toLowerCase(Locale.ROOT).replace(' ', '_') + "_" + species[0] + ".png";
    }

    private static String tableName(String[][] table, int pk) {
        for (String[] row : table) if (row[0].equals(String.valueOf(pk))) return row[1];
        return "";
    }

    private J helpItem(String[] h, Req r) {
        boolean video = h[1].isEmpty();
        return new J().with("help_item_subject", h[2]).with("help_item_content", video ? h[3] : r.origin + "/help/" + h[1])
                .with("creation_timestamp", started).with("help_type", video ? 2 : 1);
    }

    /** GET /help/<page>: the page a help item of type 1 links to. */
    String helpPage(String name) {
        for (String[] h : HELP) {
            if (h[1].equals(name)) {
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + h[2] + "</title></head><body><h1>" + h[2] + "</h1><p>" + h[3] + "</p></body></html>";
            }
        }
        return null;
    }

    // ---- shared helpers ----

    private static J ok() {
        return new J().with("result", "true");
    }

    /** One page (from 1) of list under key, keyed "0".., with page.currentPg and page.nextPg (0 when it is the last). */
    private static <T> J page(J answer, String key, List<T> list, int page, Function<T, Object> toJson) {
        page = Math.max(page, 1);
        int from = Math.min((page - 1) * PAGE_SIZE, list.size()), to = Math.min(from + PAGE_SIZE, list.size());
        List<Object> rows = list.subList(from, to).stream().map(toJson).collect(Collectors.toList());
        return answer.with(key, keyed(rows)).with("page", new J().with("currentPg", page).with("nextPg", to < list.size() ? page + 1 : 0));
    }

    /** The values of a JSON array text such as ["3","5"]; empty for "" or anything else. */
    private static Set<String> strings(String json) {
        Set<String> values = new LinkedHashSet<>();
        try {
            JsonElement e = JsonParser.parseString(json);
            if (e.isJsonArray()) e.getAsJsonArray().forEach(v -> values.add(v.getAsString()));
        } catch (RuntimeException e) {
            // not a JSON array: no values
        }
        return values;
    }

    private static JsonObject jsonObject(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail("The request is not valid");
        }
    }

    private static int compareVersions(String a, String b) {
        Matcher x = VERSION_PARTS.matcher(a), y = VERSION_PARTS.matcher(b);
        while (true) {
            boolean hasX = x.find(), hasY = y.find();
            if (!hasX && !hasY) return 0;
            int diff = Integer.compare(hasX ? Integer.parseInt(x.group()) : 0, hasY ? Integer.parseInt(y.group()) : 0);
            if (diff != 0) return diff;
        }
    }

    private int nextId() {
        return ++lastId;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
