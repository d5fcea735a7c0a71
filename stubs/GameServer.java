// Stand-in for the game server, the licence server and the payment service the client talks to
// (none of them can be had). A plain HTTPS server run as its own process by the tests and the start
// command: java -cp <org.json> stubs/GameServer.java <host> <keystore.p12> <password>. It prints
// "PORT <n>" once it listens and exits when its standard input closes. Each reply is computed from
// the request and a small in-memory state (players by device_id, parties by code, attempts by
// token, guixu lobbies and events by party); nothing outlives the process. The licence endpoint
// always refuses; the payment endpoint always answers unpaid.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GameServer {
    /** A refused request: its HTTP status and message. */
    static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    static final class Player {
        String device, id, name = "", title = "", equipped = "", party = "", runToken = "", moonToken = "", moonPhase = "idle";
        int attempts = 3, cosmetic = 6, jianxian = 12, scouts = 3, clears, chivalry, depth = 1, route = -1, waitDepth, waitRoute = -1;
        int moonRound, moonSkin, moonProgress, moonHp = 100, moonX = 500, moonY = 780, moonAttempts;
        int[] gear = new int[3];
        long spirit, moonDamage, roundDamage, lastDamage, reviveAt, seen, battleAt;
        boolean raidSkin, jianxianSkin, unlocked, waiting, revived;
        int best, insight, collections;
        Map<String, Integer> fragments = new TreeMap<>(), owned = new TreeMap<>(), met = new HashMap<>();
        JSONObject levels = new JSONObject(), slots = new JSONObject(), dao = new JSONObject(), latest, live, rescueVisit;
        JSONArray mails = new JSONArray(), replay, analytics = new JSONArray();
        List<JSONObject> invites = new ArrayList<>();
        Set<String> bonds = new HashSet<>();
    }

    static final class Party {
        String code, realm, beast, region, boss, protocol, status = "open", inviter = "";
        int bossId, stage;
        long hp, maxHp, shield, shieldMax;
        boolean open, inviteAccepted;
        List<Player> members = new ArrayList<>();
        Map<Player, long[]> stats = new HashMap<>(); // damage, attempts, thanked
        JSONArray messages = new JSONArray();
    }

    /** Guixu keys, rescue tasks and the secret event of one party (or of a player alone). */
    static final class Lobby {
        int keyMask;
        String[] owners = {"", "", ""};
        boolean secret;
        List<JSONObject> rescue = new ArrayList<>();
        String triggeredBy, resolvedBy;
        int choice;
        boolean accepted;
        long pactHp = 1000;
        Set<Player> choosers = new LinkedHashSet<>();
    }

    static final String[][] REALMS = { // realm_id, region, boss, boss_id/stage, max hp, map x, map y
            {"qingyun", "青云栈道", "赤瞳狼王", "1", "60000", "22", "30"},
            {"luoxia", "落霞古渡", "玄水蛟", "2", "90000", "58", "44"},
            {"tianshu", "天枢剑冢", "剑冢傀儡", "3", "120000", "34", "72"}};
    static final List<String> BEASTS = List.of("qingluan", "xuanwu", "baize", "leilin", "jiuweihu", "pixiu", "linglu", "bingjiao", "chiyanhu", "yinglong", "zhulong", "qilin");
    static final String[] KEYS = {"天枢秘钥", "地脉秘钥", "人心秘钥"};
    static final String[] MAILS = {"author_bundle", "equipment_fragment", "spirit_beast", "spirit_fragment", "rare_material", "raid_attempt", "raid_skin", "gift"};
    static final String[] MAIL_NAMES = {"支持作者礼包", "剑匣碎片", "青鸾", "白泽碎片", "星辰砂", "讨伐令", "秘境星罗", "新春礼包"};

    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, Party> parties = new LinkedHashMap<>();
    final Map<String, JSONObject> attempts = new HashMap<>();
    final Map<String, Lobby> lobbies = new HashMap<>();
    final Random random = new Random();
    final long startedAt = now();
    long moonHp = 500000;
    int serial;

    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { store.load(in, args[2].toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new GameServer()::serve);
        server.start();
        System.out.println("PORT " + server.getAddress().getPort());
        System.out.flush();
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject json = handle(exchange.getRequestURI().getPath().substring(1), new JSONObject(text.isEmpty() ? "{}" : text));
            reply = (json.has("ok") ? json : json.put("ok", true)).toString();
        } catch (Exception e) {
            status = e instanceof Refusal ? ((Refusal) e).status : 400;
            reply = "{\"ok\":false,\"message\":" + JSONObject.quote(e instanceof Refusal ? e.getMessage() : "请求无效：" + e) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static JSONObject json(Object... kv) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) json.put((String) kv[i], kv[i + 1]);
            return json;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JSONArray array(Collection<?> items) { return new JSONArray(items); }

    static void check(boolean ok, int status, String message) { if (!ok) throw new Refusal(status, message); }

    static long now() { return System.currentTimeMillis() / 1000L; }

    Player player(String device) {
        Player p = players.get(device);
        if (p == null) {
            players.put(device, p = new Player());
            p.device = device;
            p.id = "M" + players.size();
            p.name = "剑修" + players.size();
            for (int i = 0; i < MAILS.length; i++) {
                p.mails.put(json("id", p.id + "-mail" + i, "reward_type", MAILS[i], "title", MAIL_NAMES[i], "reward_name", i == 7 ? "" : MAIL_NAMES[i],
                        "amount", i == 6 ? 6 : i == 1 || i == 3 ? 3 : 1, "claimed", false));
            }
        }
        p.seen = System.currentTimeMillis();
        return p;
    }

    Player member(String id) {
        for (Player p : players.values()) if (p.id.equals(id)) return p;
        return null;
    }

    static boolean online(Player p) { return System.currentTimeMillis() - p.seen < 30000L; }

    JSONObject handle(String path, JSONObject req) {
        Player p = player(req.optString("device_id"));
        if (!req.optString("display_name").isEmpty()) p.name = req.optString("display_name");
        if (req.has("display_title")) p.title = req.optString("display_title");
        String action = req.optString("action"), version = req.optString("app_version", "0");
        switch (path) {
            case "raid-map": return season(p);
            case "raid-rally": return "join".equals(action) ? join(p, req.optString("party_code").toUpperCase(Locale.ROOT), req.optString("expected_realm")) : create(p, req);
            case "raid-social/action": return social(p, req, action);
            case "raid-attempt/start": return start(p, req);
            case "raid-attempt/sync": return sync(p, req);
            case "raid-attempt/checkpoint":
            case "raid-attempt/choice": return pact(p, req);
            case "raid-attempt/submit": return submit(p, req);
            case "raid-equipment/action": return guixu(p, req, action);
            case "raid-profile/action": return profileAction(p, req, action);
            case "raid-beast": return beast(p, req, action);
            case "moon-realm": return moon(p, req, action);
            case "raid-mail": return mail(p, req, action);
            case "announcement":
                return json("enabled", true, "id", "notice-" + version, "title", "游戏公告", "content", version + " 版公告 · 同心秘境本周开放，邀剑友同行。");
            case "update-info":
                return json("version", Integer.parseInt("0" + version.replaceAll("[^0-9]", "")), "items",
                        array(List.of(version + " · 同心秘境召集与救援令", version + " · 归墟三路秘钥", version + " · 中秋望月登天")));
            case "analytics": {
                JSONArray sent = req.optJSONArray("events");
                for (int i = 0; sent != null && i < sent.length(); i++) p.analytics.put(sent.opt(i));
                return json("recorded", p.analytics.length());
            }
            case "license/activate": throw new Refusal(403, "激活码 " + req.optString("code") + " 无效，请联系作者核对");
            case "license/claim": return json("ok", false, "paid", false, "message", "trial".equals(req.optString("kind")) ? "本周试用暂不可领取" : "未查询到支付记录");
            default: throw new Refusal(404, "未知接口 " + path);
        }
    }

    // ---- what the client models read: profile, party, season ----

    JSONObject profile(Player p) {
        JSONArray titles = new JSONArray().put(json("id", "novice", "name", "初入秘境"));
        if (p.clears > 0) titles.put(json("id", "slayer", "name", "斩妖剑修"));
        return json("spirit", p.spirit, "cosmetic_fragments", p.cosmetic, "raid_clears", p.clears, "raid_skin_unlocked", p.raidSkin,
                "jianxian_fragments", p.jianxian, "jianxian_skin_unlocked", p.jianxianSkin, "gear_attack_level", p.gear[0],
                "gear_guard_level", p.gear[1], "gear_tracking_level", p.gear[2], "raid_title", p.title, "titles", titles,
                "equipped_title_id", p.equipped, "equipped_title_name", p.equipped.isEmpty() ? "" : "novice".equals(p.equipped) ? "初入秘境" : "斩妖剑修",
                "spirit_beasts", new JSONObject(p.owned), "chivalry", p.chivalry,
                "equipment", json("guixu", json("unlocked", p.unlocked, "best_depth", p.best, "insight", p.insight, "collections", p.collections,
                        "dao", p.dao), "levels", p.levels, "slots", p.slots));
    }

    JSONObject party(Party party, Player p) {
        if (party == null) return null;
        JSONArray members = new JSONArray(), messages = new JSONArray();
        for (Player m : party.members) {
            long[] s = party.stats.get(m);
            members.put(json("member_id", m.id, "display_name", m.name, "title", m.title, "total_damage", s[0], "attempts", s[1],
                    "thanked", s[2] > 0, "self", m == p, "online", online(m)));
        }
        for (int i = 0; i < party.messages.length(); i++) {
            JSONObject m = party.messages.optJSONObject(i);
            messages.put(json("member_id", m.optString("member_id"), "display_name", m.optString("display_name"),
                    "phrase_key", m.optString("phrase_key"), "created_at", m.optString("created_at"), "self", m.optString("member_id").equals(p.id)));
        }
        return json("party_code", party.code, "realm_id", party.realm, "spirit_beast_key", party.beast, "region_name", party.region,
                "boss_name", party.boss, "boss_id", party.bossId, "boss_stage", party.stage, "boss_hp", party.hp, "boss_max_hp", party.maxHp,
                "boss_shield", party.shield, "boss_shield_max", party.shieldMax, "sync_protocol", party.protocol, "status", party.status,
                "attempts_remaining", p.attempts, "rescue_active", rescuing(party), "public_rally", party.open,
                "battle_invite_accepted", party.inviteAccepted, "battle_inviter_member_id", party.inviter, "members", members, "messages", messages);
    }

    /** A party asks for rescue while it is open, not full and its boss has been hurt. */
    static boolean rescuing(Party party) {
        return "open".equals(party.status) && party.members.size() < 3 && party.hp + party.shield < party.maxHp + party.shieldMax;
    }

    JSONObject season(Player p) {
        JSONArray realms = new JSONArray(), rallies = new JSONArray(), recent = new JSONArray();
        for (String[] r : REALMS) {
            realms.put(json("realm_id", r[0], "region_name", r[1], "boss_name", r[2], "boss_id", Integer.parseInt(r[3]), "boss_stage",
                    Integer.parseInt(r[3]), "boss_max_hp", Long.parseLong(r[4]), "map_x", Integer.parseInt(r[5]), "map_y", Integer.parseInt(r[6])));
        }
        for (Party party : parties.values()) {
            if (!"open".equals(party.status) || !party.open) continue;
            rallies.put(json("party_code", party.code, "realm_id", party.realm, "leader_name", party.members.get(0).name, "boss_name", party.boss,
                    "boss_id", party.bossId, "member_count", party.members.size(), "boss_hp", party.hp, "boss_max_hp", party.maxHp,
                    "boss_shield", party.shield, "boss_shield_max", party.shieldMax, "rescue_active", rescuing(party),
                    "public_rally", true, "sync_protocol", party.protocol));
        }
        for (Player other : players.values()) {
            JSONObject invite = null;
            for (JSONObject i : p.invites) if (i.optString("from").equals(other.id)) invite = i;
            if (other == p || (invite == null && !p.met.containsKey(other.id))) continue;
            recent.put(json("member_id", other.id, "display_name", other.name, "together_count", Math.max(1, p.met.getOrDefault(other.id, 0)),
                    "online", online(other), "bonded", p.bonds.contains(other.id), "invited_at", invite == null ? "" : invite.optString("at"),
                    "invited_party_code", invite == null ? "" : invite.optString("party_code"),
                    "invite_kind", invite == null ? "join" : invite.optString("kind")));
        }
        return json("season_name", "本周同心秘境", "attempts_remaining", p.attempts, "realms", realms, "rallies", rallies,
                "party", party(parties.get(p.party), p), "profile", profile(p), "midautumn", moonState(p), "recent_players", recent);
    }

    // ---- parties: create, join, social actions ----

    void leave(Player p) {
        Party old = parties.get(p.party);
        p.party = "";
        if (old == null) return;
        old.members.remove(p);
        if (old.members.isEmpty()) parties.remove(old.code);
    }

    void enter(Player p, Party party) {
        if (p.party.equals(party.code)) return;
        leave(p);
        for (Player m : party.members) {
            p.met.merge(m.id, 1, Integer::sum);
            m.met.merge(p.id, 1, Integer::sum);
        }
        party.members.add(p);
        party.stats.putIfAbsent(p, new long[3]);
        p.party = party.code;
        p.invites.removeIf(i -> i.optString("party_code").equals(party.code));
    }

    JSONObject create(Player p, JSONObject req) {
        String realm = req.optString("realm_id");
        String[] r = null;
        for (String[] each : REALMS) if (each[0].equals(realm)) r = each;
        String beast = realm.startsWith("beast-") ? realm.substring(6) : "";
        boolean guixu = "guixu".equals(realm);
        check(r != null || guixu || BEASTS.contains(beast), 400, "未知秘境 " + realm);
        Party party = new Party();
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            party.code = code.toString();
        } while (parties.containsKey(party.code));
        party.realm = realm;
        party.beast = beast;
        party.region = r != null ? r[1] : guixu ? "归墟" : "灵兽栖地";
        party.boss = r != null ? r[2] : guixu ? "归墟守望者" : beast;
        party.bossId = party.stage = r != null ? Integer.parseInt(r[3]) : 1;
        party.hp = party.maxHp = r != null ? Long.parseLong(r[4]) : 20000L;
        party.shield = party.shieldMax = party.hp / 5;
        party.protocol = party.bossId == 2 ? "echo_v2" : "legacy";
        party.open = guixu ? req.optBoolean("public_rally") : r != null;
        parties.put(party.code, party);
        enter(p, party);
        return json("party", party(party, p), "message", "召集令已发布 · 队伍码 " + party.code);
    }

    JSONObject join(Player p, String code, String expected) {
        Party party = parties.get(code);
        check(party != null, 404, "队伍码 " + code + " 不存在");
        check(!"guixu".equals(expected) || "guixu".equals(party.realm), 409, "房间号 " + code + " 不是归墟队伍");
        check("open".equals(party.status), 409, "该队伍的讨伐已经结束");
        check(party.members.size() < 3 || party.members.contains(p), 409, "该队伍已满员");
        enter(p, party);
        JSONObject reply = json("party", party(party, p), "message", "已加入队伍 " + code);
        // A public guixu rally ends once it has found one companion (who still answered a public one).
        if ("guixu".equals(party.realm)) party.open = false;
        return reply;
    }

    JSONObject social(Player p, JSONObject req, String action) {
        Party party = parties.get(req.optString("party_code"));
        check(party != null, 404, "队伍不存在或已解散");
        if ("battle_ready".equals(action) && !party.members.contains(p)) {
            check(party.members.size() < 3, 409, "该队伍已满员");
            enter(p, party);
        }
        // An invited player outside the party may still answer it with a decline_* phrase.
        boolean declining = req.optString("phrase").startsWith("decline_");
        check(party.members.contains(p) || declining, 403, "你不在该队伍中");
        if (declining) p.invites.removeIf(i -> i.optString("party_code").equals(party.code));
        Player target = member(req.optString("member_id"));
        String message = "已完成";
        switch (action) {
            case "battle_ready":
                party.inviteAccepted = true;
            case "message":
                party.messages.put(json("member_id", p.id, "display_name", p.name, "phrase_key", "message".equals(action) ? req.optString("phrase") : action,
                        "created_at", now() + "." + ++serial));
                break;
            case "thanks":
                check(target != null && party.stats.containsKey(target), 404, "找不到这位剑友");
                party.stats.get(target)[2] = 1;
                break;
            case "invite":
            case "battle_invite":
            case "bond":
                check(target != null && target != p, 404, "找不到这位剑友");
                if ("bond".equals(action)) {
                    p.bonds.add(target.id);
                    target.bonds.add(p.id);
                    break;
                }
                target.invites.add(json("from", p.id, "party_code", party.code, "at", String.valueOf(now()),
                        "kind", "invite".equals(action) ? "join" : "battle"));
                if (!"invite".equals(action)) {
                    party.inviter = p.id;
                    party.inviteAccepted = false;
                }
                message = "邀请已发出";
                break;
            case "status":
                message = "队伍已同步";
                break;
            case "leave":
                leave(p);
                return json("message", "已离开队伍");
            default: throw new Refusal(400, "未知操作 " + action);
        }
        return json("party", party(party, p), "message", message);
    }

    // ---- attempts: start, sync, pact and secret event, submit ----

    Lobby lobby(String group) { return lobbies.computeIfAbsent(group, g -> new Lobby()); }

    JSONArray rescueAt(String group, int depth, int route) {
        List<JSONObject> tasks = new ArrayList<>(lobby(group).rescue);
        if (depth >= 0) tasks.removeIf(t -> t.optInt("depth") != depth || t.optInt("route") != route);
        return array(tasks);
    }

    JSONObject attempt(JSONObject req) {
        JSONObject attempt = attempts.get(req.optString("attempt_token"));
        check(attempt != null, 410, "讨伐凭证已失效");
        return attempt;
    }

    JSONObject start(Player p, JSONObject req) {
        Party party = parties.get(req.optString("party_code", p.party));
        int depth = req.optInt("depth"), route = req.optInt("route", -1);
        check(party != null || depth > 0, 409, "请先加入或发布召集令");
        check(party == null || "open".equals(party.status), 409, "剑域已闭 · 妖王已被讨伐");
        String token = "T" + ++serial + "-" + random.nextInt(100000), group = party == null ? p.device : party.code;
        attempts.put(token, json("group", group, "depth", depth, "route", route));
        JSONArray shadows = new JSONArray(), events = new JSONArray();
        for (Player m : party == null ? List.<Player>of() : party.members) {
            if (m == p || m.replay == null) continue;
            shadows.put(json("member_id", m.id, "display_name", m.name, "damage_budget", Math.min(20000L, m.lastDamage), "actions", m.replay));
        }
        if (depth > 0) {
            p.runToken = token;
            p.depth = depth;
            p.route = route;
            Lobby l = lobby(group);
            Player by = member(l.triggeredBy), resolver = member(l.resolvedBy);
            events.put(json("key", "spirit_pact", "name", "阴阳灵契", "detail", "两位剑友各择其一，阴阳相合可得灵契", "trigger_at", 20,
                    "option_a", "接受灵契", "option_b", "暂且离开", "triggered", by != null, "triggered_by_self", by == p,
                    "triggered_by_name", by == null ? "" : by.name, "resolved", resolver != null, "accepted", l.accepted, "choice", l.choice,
                    "resolved_by_self", resolver == p, "resolved_by_name", resolver == null ? "" : resolver.name));
        }
        boolean echo = party != null && "echo_v2".equals(party.protocol);
        return json("attempt_token", token, "party", party(party, p), "echo", echo, "echo_hp", echo ? party.shield : 0L,
                "duration_seconds", depth > 0 ? 120 : 90, "seed", random.nextInt(1 << 20), "modifiers", array(List.of(party == null ? "归墟第" + depth + "层" : party.region)),
                "shadows", shadows, "mechanism", json("depth", depth, "route", route, "node_mask", lobby(group).keyMask),
                "targets", depth > 0 ? rescueAt(group, depth, route) : new JSONArray(), "events", events,
                "revive_available", depth > 0 && !p.revived, "revive_name", depth > 0 ? "引魂灯" : "", "revive_count", depth > 0 ? 1 : 0,
                "message", "讨伐开始");
    }

    JSONObject sync(Player p, JSONObject req) {
        JSONObject attempt = attempt(req);
        String group = attempt.optString("group");
        int depth = attempt.optInt("depth"), route = attempt.optInt("route");
        JSONObject state = req.optJSONObject("state") == null ? new JSONObject() : req.optJSONObject("state");
        p.live = json("member_id", p.id, "display_name", p.name, "seq", req.optInt("seq"), "group", group, "state", state);
        if (state.optBoolean("downed") && depth > 0 && !p.waiting) {
            p.waiting = true;
            p.waitDepth = depth;
            p.waitRoute = route;
            p.reviveAt = now() + 30;
            lobby(group).rescue.add(json("member_id", p.id, "name", p.name, "depth", depth, "route", route,
                    "death_ms", Math.min(120000L, System.currentTimeMillis() % 120000L), "death_x", state.optInt("x", 500), "death_y", state.optInt("y", 747)));
        }
        JSONArray live = new JSONArray();
        for (Player other : players.values()) {
            if (other != p && other.live != null && group.equals(other.live.optString("group"))) live.put(other.live);
        }
        return json("mechanism", json("depth", depth, "route", route, "node_mask", lobby(group).keyMask, "complete", req.optBoolean("finished")),
                "revive_task", json("targets", depth > 0 ? rescueAt(group, depth, route) : new JSONArray()),
                "party", party(parties.get(group), p), "live", live, "shadows", new JSONArray());
    }

    /** The pact / secret event of an attempt's group: a checkpoint triggers and wears it, a choice resolves it. */
    JSONObject pact(Player p, JSONObject req) {
        JSONObject attempt = attempts.get(req.optString("attempt_token"));
        // The beast page's pact names the player's latest scouted encounter: it binds that beast once redeemed.
        if (attempt == null && p.latest != null && p.latest.optString("encounter_code").equals(req.optString("attempt_token"))) {
            String key = p.latest.optString("beast_key");
            check(p.owned.containsKey(key), 409, "尚未收服 " + key + " · 请先兑换再结契");
            put(p.latest, "resolved", 1);
            return json("accepted", true, "resolved", true, "resolved_by_self", true, "first_trigger", true, "triggered_by_self", true,
                    "triggered_by_name", p.name, "message", "灵契已成 · " + key);
        }
        String group = attempt != null ? attempt.optString("group") : req.optString("attempt_token");
        Party party = parties.get(group);
        Lobby l = lobby(group);
        boolean first = l.triggeredBy == null;
        if (first) l.triggeredBy = p.id;
        long damage = Math.max(0L, req.optLong("damage")), applied = Math.min(l.pactHp, req.optBoolean("echo") ? damage / 2 : damage);
        l.pactHp -= applied;
        if (req.has("choice")) {
            if (l.resolvedBy == null) {
                l.resolvedBy = p.id;
                l.choice = req.optInt("choice");
                l.accepted = req.optBoolean("accepted");
            }
            l.choosers.add(p);
        }
        Player by = member(l.triggeredBy), resolver = member(l.resolvedBy);
        String partner = "";
        for (Player c : l.choosers) if (c != p) partner = c.name;
        return json("pact_hp", l.pactHp, "pact_max", 1000L, "formation", party != null && party.members.size() > 1, "applied_damage", applied,
                "saved_damage", damage - applied, "public_event", party != null, "first_trigger", first, "triggered_by_self", by == p,
                "triggered_by_name", by.name, "resolved", resolver != null, "accepted", l.accepted, "choice", l.choice,
                "resolved_by_self", resolver == p, "resolved_by_name", resolver == null ? "" : resolver.name,
                "yin_yang_complete", l.choosers.size() >= 2, "yin_yang_partner_name", partner);
    }

    JSONObject submit(Player p, JSONObject req) {
        JSONObject attempt = attempt(req);
        Party party = parties.get(attempt.optString("group"));
        int depth = attempt.optInt("depth"), route = attempt.optInt("route");
        long damage = Math.max(0L, req.optLong("damage"));
        check(party == null || "open".equals(party.status), 409, "剑域已闭 · 妖王已被讨伐");
        check(depth > 0 || p.attempts > 0, 409, "今日讨伐次数已用尽");
        attempts.remove(req.optString("attempt_token"));
        p.lastDamage = damage;
        p.replay = req.optJSONArray("replay");
        p.live = null;
        JSONObject result = json("accepted_damage", damage, "replay_damage", req.optLong("replay_damage"), "assist_damage", req.optLong("assist_damage"),
                "reward_spirit", damage / 100, "message", "战报已提交");
        p.spirit += damage / 100;
        if (depth > 0) {
            p.best = Math.max(p.best, depth);
            // The next run goes one depth deeper.
            p.depth = Math.min(5, depth + 1);
            p.collections = Math.min(12, p.collections + 1);
            p.runToken = "";
            Lobby l = lobby(attempt.optString("group"));
            // A route's key is brought back from depth route + 2 on.
            if (route >= 0 && route < 3 && depth >= route + 2 && (l.keyMask & 1 << route) == 0) {
                l.keyMask |= 1 << route;
                l.owners[route] = p.name;
                put(result, "reward_title", KEYS[route]);
            }
        } else {
            p.attempts--;
        }
        if (party != null) {
            long shield = Math.min(party.shield, damage);
            party.shield -= shield;
            party.hp = Math.max(0L, party.hp - damage + shield);
            long[] s = party.stats.get(p);
            s[0] += damage;
            s[1]++;
            if (party.hp == 0 && depth <= 0) {
                party.status = "cleared";
                p.clears++;
                put(result, "cleared", true);
                put(result, "reward_fragments", 1);
            }
        }
        put(result, "party", party(party, p));
        put(result, "profile", profile(p));
        return result;
    }

    // ---- guixu lobby ----

    JSONObject guixu(Player p, JSONObject req, String action) {
        Party party = parties.get(p.party);
        if (party != null && !"guixu".equals(party.realm)) party = null;
        String group = party == null ? p.device : party.code, gear = req.optString("gear");
        Lobby l = lobby(group);
        int value = req.optInt("branch", req.optInt("depth")), route = req.optInt("route", -1);
        boolean newly = !p.unlocked;
        String message;
        check(p.unlocked || "guixu_status".equals(action), 409, "归墟尚未开启，请先感应归墟");
        switch (action) {
            case "guixu_status":
                p.unlocked = true;
                message = "归墟感应 · 最深抵达第" + p.best + "层";
                break;
            case "guixu_train":
                check(!gear.isEmpty(), 400, "请选择要修行的法器");
                check(p.levels.optInt(gear) < 3, 409, "该法器已修至圆满");
                message = "法器修行至第" + put(p.levels, gear, p.levels.optInt(gear) + 1) + "重";
                break;
            case "guixu_insight":
                check(p.insight < 99, 409, "道悟已满");
                message = "悟道有成 · 道悟" + ++p.insight;
                break;
            case "guixu_slot":
                check(!gear.isEmpty() && value >= 1 && value <= 3, 400, "共鸣位或法器无效");
                put(p.slots, "slot" + value, gear);
                message = "共鸣位" + value + "已调整";
                break;
            case "guixu_rift":
                check(l.keyMask == 7, 409, "三路秘钥未集齐 · " + Integer.bitCount(l.keyMask) + "/3");
                l.secret = true;
                message = "裂隙已开启 · 【三才秘门】可入";
                break;
            case "guixu_refine":
                check(value >= 1 && value <= 3, 400, "请选择道途");
                message = "道途洗炼 · 第" + value + "道第" + put(p.dao, "branch" + value, p.dao.optInt("branch" + value) % 3 + 1) + "阶";
                break;
            case "guixu_resolve": {
                long wait = p.reviveAt - now();
                check(!p.waiting || wait <= 0, 409, "复苏暂未完成 · 还需" + wait + "秒");
                p.waiting = false;
                p.revived = true;
                l.rescue.removeIf(t -> t.optString("member_id").equals(p.id));
                message = p.runToken.isEmpty() ? "已复苏 · 返回归墟" : "已复苏 · 继续第" + p.depth + "层";
                break;
            }
            case "guixu_rescue":
                check(rescueAt(group, value, route).length() > 0, 404, "该处已无待救剑友");
                p.rescueVisit = json("depth", value, "route", route);
                message = "前往第" + value + "层救援";
                break;
            case "guixu_revive": {
                Player fallen = member(gear);
                check(fallen != null && l.rescue.removeIf(t -> t.optString("member_id").equals(gear)), 404, "剑友已脱困");
                fallen.waiting = false;
                p.chivalry++;
                message = "已救起剑友「" + fallen.name + "」";
                break;
            }
            default: throw new Refusal(400, "未知归墟操作 " + action);
        }
        JSONArray options = new JSONArray();
        for (int r = 0; r < 3; r++) {
            options.put(json("key", "route" + r, "name", KEYS[r].substring(0, 2) + "之路", "detail", "深入第" + (r + 2) + "层可带回" + KEYS[r]));
        }
        return json("profile", profile(p), "party", party(party, p), "unlocked", true, "newly_unlocked", newly, "run_active", !p.runToken.isEmpty(),
                "run_token", p.runToken, "waiting", p.waiting, "waiting_depth", p.waitDepth, "waiting_route", p.waitRoute,
                "self_revive_available", p.waiting, "revive_at", p.reviveAt, "rescue_visit", p.rescueVisit, "completed", p.best >= 5,
                "depth", p.depth, "best_depth", p.best, "insight", p.insight, "insight_progress", p.insight % 10, "collections", p.collections,
                "reward_eligible", p.best > 0, "message", message, "party_key_mask", l.keyMask, "party_key_count", Integer.bitCount(l.keyMask),
                "secret_unlocked", l.secret, "secret_available", l.keyMask == 7, "party_key_names", array(List.of(KEYS)),
                "party_key_owners", array(List.of(l.owners)), "party_key_required_depths", array(List.of(2, 3, 4)),
                "rescue_tasks", rescueAt(group, -1, -1), "options", options);
    }

    static Object put(JSONObject json, String key, Object value) {
        try { json.put(key, value); } catch (Exception e) { throw new IllegalStateException(e); }
        return value;
    }

    // ---- profile actions, beasts, moon event, mail ----

    JSONObject profileAction(Player p, JSONObject req, String action) {
        String message = "已完成";
        switch (action) {
            case "equip_title":
                check(req.optString("title_id").matches("|novice|slayer"), 404, "尚未获得该称号");
                p.equipped = req.optString("title_id");
                message = "称号已佩戴";
                break;
            case "unlock_jianxian":
                check(!p.jianxianSkin, 409, "青霄剑仙已解锁");
                check(p.jianxian >= 12, 409, "剑仙碎片不足 · " + p.jianxian + "/12");
                p.jianxian -= 12;
                p.jianxianSkin = true;
                break;
            case "unlock_raid_skin":
                check(!p.raidSkin, 409, "秘境星罗已解锁");
                check(p.cosmetic >= 6, 409, "外观碎片不足 · " + p.cosmetic + "/6");
                p.cosmetic -= 6;
                p.raidSkin = true;
                break;
            case "upgrade_gear": {
                int slot = req.optInt("slot", -1);
                check(slot >= 0 && slot < 3, 400, "装备位无效");
                check(p.gear[slot] < 3, 409, "已达最高等级");
                message = "装备已升至" + ++p.gear[slot] + "级";
                break;
            }
            default: throw new Refusal(400, "未知操作 " + action);
        }
        return json("profile", profile(p), "message", message);
    }

    JSONObject beast(Player p, JSONObject req, String action) {
        if ("scout".equals(action)) {
            check(p.scouts > 0, 409, "今日探查次数已用尽");
            // A player keeps finding the same beast until it is redeemed.
            int from = Math.abs(p.device.hashCode()) % BEASTS.size();
            String key = BEASTS.get(from);
            for (int i = BEASTS.size() - 1; i >= 0; i--) if (!p.owned.containsKey(BEASTS.get((from + i) % BEASTS.size()))) key = BEASTS.get((from + i) % BEASTS.size());
            p.fragments.merge(key, 1, Integer::sum);
            p.scouts--;
            p.latest = json("event_key", "scout", "beast_key", key, "encounter_code", "E" + ++serial, "shared", 0, "resolved", 0);
        } else if ("redeem".equals(action)) {
            String key = req.optString("beast_key");
            int have = p.fragments.getOrDefault(key, 0);
            check(have >= 3, 409, "灵兽碎片不足 · " + have + "/3");
            p.fragments.put(key, have - 3);
            p.owned.put(key, 1);
        } else {
            check(action.isEmpty() || "status".equals(action), 400, "未知操作 " + action);
        }
        JSONArray positions = new JSONArray();
        for (Party party : parties.values()) {
            if (!party.beast.isEmpty() && "open".equals(party.status)) {
                positions.put(json("party_code", party.code, "beast_key", party.beast, "member_count", party.members.size(), "boss_hp", party.hp, "boss_max_hp", party.maxHp));
            }
        }
        return json("scouts_remaining", p.scouts, "latest", p.latest, "spirit", p.spirit, "positions", positions,
                "beasts", json("fragments", new JSONObject(p.fragments), "owned", new JSONObject(p.owned)), "party", party(parties.get(p.party), p));
    }

    JSONObject moonState(Player p) {
        List<Player> ranked = new ArrayList<>();
        JSONArray live = new JSONArray(), ranking = new JSONArray();
        for (Player other : players.values()) {
            if (other.moonDamage > 0) ranked.add(other);
            if (other != p && !other.moonToken.isEmpty()) {
                live.put(json("member_id", other.id, "display_name", other.name, "skin", other.moonSkin, "phase", other.moonPhase,
                        "progress", other.moonProgress, "hp", other.moonHp, "x", other.moonX, "y", other.moonY, "damage", other.moonDamage));
            }
        }
        ranked.sort((x, y) -> Long.compare(y.moonDamage, x.moonDamage));
        for (Player other : ranked) {
            ranking.put(json("display_name", other.name, "masked_id", other.id + "-****-****-****", "total_damage", other.moonDamage,
                    "attempts", Math.max(1, other.moonAttempts), "self", other == p));
        }
        return json("visible", true, "active", moonHp > 0, "starts_at", startedAt, "ends_at", startedAt + 7 * 86400, "boss_name", "望月天狼",
                "boss_hp", moonHp, "boss_max_hp", 500000L, "killed", moonHp <= 0, "phase", p.moonPhase, "progress", p.moonProgress,
                "hp", p.moonHp, "personal_damage", p.moonDamage, "round_number", Math.max(1, p.moonRound), "round_damage", p.roundDamage,
                "submitted_damage", p.moonDamage, "personal_rank", ranked.indexOf(p) + 1, "rank_count", ranked.size(), "ranking", ranking,
                "live", live, "run_token", p.moonToken, "mail_available", p.moonDamage > 0);
    }

    JSONObject moon(Player p, JSONObject req, String action) {
        boolean battle = "battle".equals(action), expired = false;
        if ("start".equals(action)) {
            check(moonHp > 0, 409, "望月天狼已被击退");
            p.moonToken = "R" + ++serial;
            p.moonRound++;
            p.moonAttempts++;
            p.roundDamage = 0;
        } else if (!"status".equals(action)) {
            check(!p.moonToken.isEmpty() && p.moonToken.equals(req.optString("run_token")), 409, "本轮登天已结束");
            // damage_total is the run's damage so far: what it adds to the round is counted once.
            long damage = battle ? Math.max(0L, req.optLong("damage_total") - p.roundDamage) : 0L;
            p.moonDamage += damage;
            p.roundDamage += damage;
            moonHp = Math.max(0L, moonHp - damage);
            if (battle && !"battle".equals(p.moonPhase)) p.battleAt = System.currentTimeMillis();
            // The battle lasts 300 s and the round is over once the boss falls; either ends the run.
            expired = battle && System.currentTimeMillis() - p.battleAt >= 300000L;
            if ("retreat".equals(action) || expired || battle && moonHp == 0) p.moonToken = "";
        }
        if (!"status".equals(action)) {
            p.moonPhase = "retreat".equals(action) ? "idle" : "start".equals(action) ? "climb" : action;
            p.moonSkin = req.optInt("skin");
            p.moonProgress = req.optInt("progress");
            p.moonHp = req.optInt("hp", 100);
            p.moonX = req.optInt("x", 500);
            p.moonY = req.optInt("y", 780);
        }
        JSONObject state = moonState(p);
        if (battle) {
            put(state, "battle_expired", expired);
            put(state, "round_finished", moonHp == 0);
        }
        return state;
    }

    JSONObject mail(Player p, JSONObject req, String action) {
        JSONObject chosen = null;
        String message = "";
        if ("claim".equals(action)) {
            for (int i = 0; i < p.mails.length(); i++) if (p.mails.optJSONObject(i).optString("id").equals(req.optString("mail_id"))) chosen = p.mails.optJSONObject(i);
            check(chosen != null, 404, "邮件不存在");
            check(!chosen.optBoolean("claimed"), 409, "该邮件已领取");
            put(chosen, "claimed", true);
            int amount = chosen.optInt("amount");
            switch (chosen.optString("reward_type")) {
                case "raid_attempt": p.attempts += amount; break;
                case "raid_skin": p.raidSkin = true; break;
                case "spirit_beast": p.owned.put(BEASTS.get(0), 1); break;
                case "spirit_fragment": p.fragments.merge(BEASTS.get(2), amount, Integer::sum); break;
                default: p.cosmetic += amount;
            }
            message = chosen.optString("title") + "已领取";
        }
        boolean claimable = false;
        for (int i = 0; i < p.mails.length(); i++) {
            JSONObject m = p.mails.optJSONObject(i);
            if (!m.optBoolean("claimed") && chosen == null) chosen = m;
            claimable |= !m.optBoolean("claimed");
        }
        JSONObject reply = json("profile", profile(p), "has_claimable", claimable, "mails", p.mails, "message", message);
        JSONObject mail = chosen == null ? p.mails.optJSONObject(0) : chosen;
        for (String key : List.of("id", "reward_type", "title", "reward_name", "amount", "claimed")) put(reply, key, mail.opt(key));
        return reply;
    }
}
