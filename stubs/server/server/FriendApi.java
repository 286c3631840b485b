// Stand-in backend: friends, knocks and open doors, neighbours, user search, remarks, share blacklists.
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

class FriendApi {

    static void register(Backend b) {
        b.on("user/friends.json", true, c -> {
            List<JSONObject> list = new ArrayList<>();
            for (Object o : b.table("friends")) {
                JSONObject f = (JSONObject) o;
                if (c.user.getString("id").equals(f.getString("userId"))) {
                    list.add(user(b, f.get("friendId")).fluentPut("remarksName", f.get("remarksName")));
                }
            }
            return list;
        });
        b.on("user/applications.json", true, c -> {
            List<JSONObject> list = new ArrayList<>();
            for (Object o : b.table("applications")) {
                JSONObject a = (JSONObject) o;
                if (c.user.getString("id").equals(a.getString("toId"))) {
                    list.add(0, user(b, a.get("fromId")).fluentPut("requestId", a.get("fromId"))
                            .fluentPut("applicationId", a.getBooleanValue("accepted") ? null : a.get("id")));
                }
            }
            return slice(list, c.number("page", 1), c.number("pageSize", Integer.MAX_VALUE));
        });
        b.on("user/knock.json", true, c -> {
            if (c.param("applicationsId") != null) {
                open(b, c, c.param("applicationsId"));
                return null;
            }
            JSONObject target = b.get("users", c.param("userId") != null ? c.param("userId") : c.need("targetId"));
            JSONObject a = row(b, "applications", "fromId", c.user.get("id"), "toId", target.get("id"), "accepted", false);
            if (a == null) {
                a = new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("fromId", c.user.get("id"))
                        .fluentPut("toId", target.get("id")).fluentPut("accepted", false);
                b.table("applications").add(a);
            } else {
                b.table("applications").remove(a);
                b.table("applications").add(a);
            }
            ShareApi.activity(b, c.user, "KNOCK", brief(target));
            return null;
        });
        b.on("user/open/door.json", true, c -> {
            open(b, c, c.need("applicationId"));
            return null;
        });
        b.on("user/friend/neighbor.json", true, c -> {
            JSONObject mine = c.user.getJSONObject("house");
            List<JSONObject> list = new ArrayList<>();
            for (Object o : b.table("users")) {
                JSONObject u = (JSONObject) o, house = u.getJSONObject("house");
                if (u != c.user && Objects.equals(u.getString("communityId"), c.user.getString("communityId"))
                        && (mine == null || house != null && Objects.equals(mine.getString("buildNo"), house.getString("buildNo")))) {
                    list.add(u);
                }
            }
            list.sort(Comparator.comparingInt(u -> u.getJSONObject("house") == null ? 0 : -u.getJSONObject("house").getIntValue("floorNo")));
            return views(b, list);
        });
        b.on("user/search.json", true, c -> views(b, search(b, c)));
        b.on("user/friend/apply/find.json", true, c -> slice(views(b, search(b, c)), c.number("pageIndex", 1), c.number("pageSize", 20)));
        b.on("user/contacts/match.json", true, c -> {
            List<String> mobiles = Arrays.asList(c.need("mobiles").replaceAll("[\\[\\]\\s]", "").split(","));
            List<JSONObject> list = new ArrayList<>();
            for (Object o : b.table("users")) {
                if (o != c.user && mobiles.contains(((JSONObject) o).getString("mobile"))) {
                    list.add((JSONObject) o);
                }
            }
            return views(b, list);
        });
        b.on("user/remarks.json", true, c -> {
            JSONObject f = row(b, "friends", "userId", c.user.get("id"), "friendId", c.need("userId"));
            if (f == null) {
                throw new Backend.Refusal("对方还不是你的好友");
            }
            f.put("remarksName", c.param("remarksName"));
            return null;
        });
        b.on("user/authorize/list.json", true, c -> {
            List<Object> myNotSee = new ArrayList<>(), notSeeMe = new ArrayList<>();
            for (Object o : b.table("authorize")) {
                JSONObject a = (JSONObject) o;
                if (c.user.getString("id").equals(a.getString("userId"))) {
                    ("ignore".equals(a.getString("type")) ? myNotSee : notSeeMe).add(a.getString("targetId"));
                }
            }
            return new JSONObject().fluentPut("myNotSeeIds", myNotSee).fluentPut("notSeeMeIds", notSeeMe);
        });
        b.on("user/authorize/not/me.json", true, c -> authorize(b, c, "block"));
        b.on("user/authorize.json", true, c -> authorize(b, c, "ignore"));
    }

    static JSONObject user(Backend b, Object id) {
        JSONObject user = b.find("users", "id", id);
        return user == null ? null : AccountApi.view(b, user);
    }

    static boolean friends(Backend b, String a, String other) {
        return row(b, "friends", "userId", a, "friendId", other) != null;
    }

    /** True when the author keeps his shares from the viewer, or the viewer hides the author's shares. */
    static boolean hidden(Backend b, String viewer, String author) {
        return row(b, "authorize", "userId", author, "targetId", viewer, "type", "block") != null
                || row(b, "authorize", "userId", viewer, "targetId", author, "type", "ignore") != null;
    }

    static <T> List<T> slice(List<T> list, long page, long size) {
        long from = Math.min(list.size(), (page - 1) * size);
        return list.subList((int) from, (int) Math.min(list.size(), from + size));
    }

    /** The first row whose fields hold the given values (name, value, name, value...). */
    private static JSONObject row(Backend b, String table, Object... pairs) {
        for (Object o : b.table(table)) {
            JSONObject r = (JSONObject) o;
            boolean all = true;
            for (int i = 0; i < pairs.length; i += 2) {
                all &= String.valueOf(pairs[i + 1]).equals(String.valueOf(r.get(pairs[i])));
            }
            if (all) {
                return r;
            }
        }
        return null;
    }

    private static void open(Backend b, Backend.Call c, String applicationId) throws Backend.Refusal {
        JSONObject a = b.get("applications", applicationId);
        if (!c.user.getString("id").equals(a.getString("toId"))) {
            throw new Backend.Refusal("404", "没有找到");
        }
        a.put("accepted", true);
        for (String[] pair : new String[][]{{a.getString("toId"), a.getString("fromId")}, {a.getString("fromId"), a.getString("toId")}}) {
            if (!friends(b, pair[0], pair[1])) {
                b.table("friends").add(new JSONObject().fluentPut("userId", pair[0]).fluentPut("friendId", pair[1]));
            }
        }
        ShareApi.activity(b, c.user, "OPEN", brief(b.get("users", a.get("fromId"))));
    }

    private static JSONObject brief(JSONObject user) {
        return new JSONObject().fluentPut("id", user.getIntValue("id")).fluentPut("avatarPath", user.get("avatarPath"))
                .fluentPut("nickname", user.get("nickname"));
    }

    private static List<JSONObject> search(Backend b, Backend.Call c) throws Backend.Refusal {
        String keyword = c.need("keyword");
        List<JSONObject> found = new ArrayList<>();
        for (Object o : b.table("users")) {
            JSONObject u = (JSONObject) o;
            if (u != c.user && (keyword.equals(u.getString("mobile")) || u.getString("nickname") != null && u.getString("nickname").contains(keyword))) {
                found.add(u);
            }
        }
        return found;
    }

    private static List<JSONObject> views(Backend b, List<JSONObject> users) {
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject u : users) {
            views.add(AccountApi.view(b, u));
        }
        return views;
    }

    private static Object authorize(Backend b, Backend.Call c, String type) throws Backend.Refusal {
        JSONObject a = row(b, "authorize", "userId", c.user.get("id"), "targetId", c.need("userId"), "type", type);
        b.table("authorize").remove(a);
        if ("true".equals(c.need("isSee"))) {
            b.table("authorize").add(new JSONObject().fluentPut("userId", c.user.get("id")).fluentPut("targetId", c.need("userId")).fluentPut("type", type));
        }
        return null;
    }
}
