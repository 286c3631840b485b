// Stand-in backend: neighbour shares, likes, comments, the service board, the community activity feed, tags.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class ShareApi {
    private static long last;

    static void register(Backend b) {
        b.on("shares.json", true, c -> {
            String me = c.user.getString("id"), type = c.param("searchType");
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : b.table("shares")) {
                JSONObject s = (JSONObject) o;
                String author = s.getString("authorId");
                boolean community = Objects.equals(s.getString("communityId"), c.param("communityId"));
                boolean friend = FriendApi.friends(b, me, author);
                boolean shown = "1".equals(type) ? community : "2".equals(type) ? friend : community || friend || me.equals(author);
                if (shown && !FriendApi.hidden(b, me, author)) {
                    rows.add(s);
                }
            }
            return views(b, page(rows, "dateCreated", "true".equals(c.param("forward")), c.number("timestamp", 0)), me);
        });
        b.on("share/add.json", true, c -> {
            JSONObject s = post(b, c, "shares");
            activity(b, c.user, "SHARE", new JSONObject().fluentPut("content", s.get("content")).fluentPut("id", s.get("id")));
            return s.getString("id");
        });
        b.on("share/detail.json", true, c -> view(b, b.get("shares", c.need("shareId")), c.user.getString("id")));
        b.on("share/like.json", true, c -> {
            String me = c.user.getString("id");
            JSONArray favorites = b.get("shares", c.need("shareId")).getJSONArray("favorites");
            favorites.removeIf(f -> me.equals(((JSONObject) f).getString("authorId")));
            if ("true".equals(c.need("like"))) {
                favorites.add(0, new JSONObject().fluentPut("authorId", me).fluentPut("dateCreated", now()));
            }
            return null;
        });
        b.on("share/comment/add.json", true, c -> {
            JSONObject s = b.get("shares", c.need("shareId"));
            comment(b, c, s);
            activity(b, c.user, "COMMENT", new JSONObject().fluentPut("content", c.param("commentContent")).fluentPut("id", s.get("id")));
            return null;
        });
        b.on("share/otherURL.json", true, c -> "http://www.propertyhub.example/share/" + b.get("shares", c.need("shareId")).getString("id") + ".html");
        b.on("share/related.json", true, c -> {
            String me = c.user.getString("id");
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : b.table("shares")) {
                JSONObject s = (JSONObject) o;
                boolean mine = me.equals(s.getString("authorId"));
                for (Object x : s.getJSONArray("comments")) {
                    JSONObject m = (JSONObject) x;
                    if (!me.equals(m.getString("authorId")) && (mine || me.equals(m.getString("byUserId")))) {
                        rows.add(relation(b, s, m, m.getString("id"), m.getString("commentContent"), me));
                    }
                }
                for (Object x : s.getJSONArray("favorites")) {
                    JSONObject f = (JSONObject) x;
                    if (mine && !me.equals(f.getString("authorId"))) {
                        rows.add(relation(b, s, f, "like-" + s.getString("id") + "-" + f.getString("authorId"), "赞", me));
                    }
                }
            }
            List<JSONObject> page = page(rows, "dateCommented", "true".equals(c.param("forward")), c.number("timestamp", 0));
            for (JSONObject r : page) {
                JSONArray readBy = (JSONArray) r.remove("readBy");
                if (!readBy.contains(me)) {
                    readBy.add(me);
                }
            }
            return page;
        });
        b.on("share/likes.json", true, c -> {
            String me = c.user.getString("id");
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : b.table("shares")) {
                JSONObject s = (JSONObject) o;
                for (Object x : s.getJSONArray("favorites")) {
                    if (me.equals(((JSONObject) x).getString("authorId"))) {
                        JSONObject author = FriendApi.user(b, s.get("authorId"));
                        rows.add(new JSONObject().fluentPut("summary", s.get("content")).fluentPut("shareId", s.get("id"))
                                .fluentPut("shareAuthorName", author.get("nickname")).fluentPut("shareAuthorAvatar", author.get("avatarPath"))
                                .fluentPut("shareDateCreated", s.get("dateCreated")).fluentPut("paths", s.get("paths"))
                                .fluentPut("likedAt", ((JSONObject) x).get("dateCreated")));
                    }
                }
            }
            rows.sort((x, y) -> Long.compare(y.getLongValue("likedAt"), x.getLongValue("likedAt")));
            return FriendApi.slice(rows, c.number("page", 1), 20);
        });
        b.on("community/activities.json", true, c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : b.table("activities")) {
                JSONObject a = (JSONObject) o;
                if (Objects.equals(a.getString("community"), c.param("communityId"))) {
                    JSONObject user = FriendApi.user(b, a.get("userId"));
                    rows.add(((JSONObject) a.clone()).fluentPut("nickname", user.get("nickname")).fluentPut("authorAvatarPath", user.get("avatarPath")));
                }
            }
            return page(rows, "dateCreated", !"true".equals(c.param("forward")), c.number("timestamp", 0));
        });
        b.on("user/tag/system.json", true, c -> {
            List<String> tags = new ArrayList<>();
            for (Object o : b.table("systemTags")) {
                tags.add(((JSONObject) o).getString("name"));
            }
            return tags;
        });
        b.on("neighbor.json", true, c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : b.table("neighbors")) {
                if (Objects.equals(((JSONObject) o).getString("communityId"), c.user.getString("communityId"))) {
                    rows.add((JSONObject) o);
                }
            }
            return views(b, page(rows, "dateCreated", "true".equals(c.param("forward")), c.number("timestamp", 0)), c.user.getString("id"));
        });
        b.on("neighbor/count.json", true, c -> {
            long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            int themes = 0, users = 0;
            for (Object o : b.table("neighbors")) {
                JSONObject n = (JSONObject) o;
                themes += Objects.equals(n.getString("communityId"), c.user.getString("communityId")) && n.getLongValue("dateCreated") >= today ? 1 : 0;
            }
            for (Object o : b.table("users")) {
                users += Objects.equals(((JSONObject) o).getString("communityId"), c.user.getString("communityId")) ? 1 : 0;
            }
            return new JSONObject().fluentPut("themeCount", themes).fluentPut("userCount", users);
        });
        b.on("neighbor/add.json", true, c -> post(b, c, "neighbors").getString("id"));
        b.on("neighbor/comment/add.json", true, c -> {
            comment(b, c, b.get("neighbors", c.need("neighborId")));
            return null;
        });
    }

    /** Strictly rising millis, so that paging by date never skips a row. */
    static synchronized long now() {
        last = Math.max(System.currentTimeMillis(), last + 1);
        return last;
    }

    /** Newest first, 20 rows: all (timestamp 0), older or newer than the timestamp. */
    static List<JSONObject> page(List<JSONObject> rows, String field, boolean older, long timestamp) {
        rows.sort((x, y) -> Long.compare(y.getLongValue(field), x.getLongValue(field)));
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject row : rows) {
            long at = row.getLongValue(field);
            if (page.size() < 20 && (timestamp == 0 || (older ? at < timestamp : at > timestamp))) {
                page.add(row);
            }
        }
        return page;
    }

    static void activity(Backend b, JSONObject user, String type, JSONObject t) {
        b.table("activities").add(new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("dynamicEventType", type)
                .fluentPut("userId", user.getIntValue("id")).fluentPut("community", user.getIntValue("communityId"))
                .fluentPut("t", t.toJSONString()).fluentPut("dateCreated", now()));
    }

    private static JSONObject post(Backend b, Backend.Call c, String table) {
        JSONObject s = new JSONObject();
        s.put("id", String.valueOf(b.nextId()));
        for (String field : new String[]{"content", "tag", "lat", "lng", "address"}) {
            s.put(field, c.param(field));
        }
        s.put("paths", new ArrayList<>(c.files));
        s.put("authorId", c.user.getString("id"));
        s.put("communityId", c.user.getString("communityId"));
        s.put("dateCreated", now());
        s.put("favorites", new JSONArray());
        s.put("comments", new JSONArray());
        b.table(table).add(s);
        return s;
    }

    private static void comment(Backend b, Backend.Call c, JSONObject s) throws Backend.Refusal {
        s.getJSONArray("comments").add(new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("authorId", c.user.getString("id"))
                .fluentPut("byUserId", c.param("byUserId")).fluentPut("commentContent", c.need("commentContent"))
                .fluentPut("dateCreated", now()));
    }

    private static JSONObject relation(Backend b, JSONObject s, JSONObject source, String id, String content, String me) {
        JSONObject author = FriendApi.user(b, source.get("authorId"));
        JSONArray readBy = (JSONArray) source.computeIfAbsent("readBy", k -> new JSONArray());
        return new JSONObject().fluentPut("commentId", id).fluentPut("shareId", s.get("id")).fluentPut("shareContent", s.get("content"))
                .fluentPut("commentContent", content).fluentPut("dateCommented", source.get("dateCreated"))
                .fluentPut("read", readBy.contains(me)).fluentPut("commentAuthor", author.get("id"))
                .fluentPut("commentAuthorNickname", author.get("nickname")).fluentPut("commentAuthorAvatar", author.get("avatarPath"))
                .fluentPut("readBy", readBy);
    }

    private static List<JSONObject> views(Backend b, List<JSONObject> shares, String me) {
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject s : shares) {
            views.add(view(b, s, me));
        }
        return views;
    }

    /** A share as ShareCommand reads it. */
    private static JSONObject view(Backend b, JSONObject s, String me) {
        JSONObject view = (JSONObject) s.clone();
        JSONObject author = FriendApi.user(b, s.get("authorId"));
        view.put("authorNickname", author.get("nickname"));
        view.put("authorAvatarPath", author.get("avatarPath"));
        view.put("authorStatus", author.get("status"));
        JSONArray favorites = new JSONArray();
        boolean liked = false;
        for (Object o : s.getJSONArray("favorites")) {
            String id = ((JSONObject) o).getString("authorId");
            favorites.add(new JSONObject().fluentPut("author", FriendApi.user(b, id)));
            liked |= me.equals(id);
        }
        JSONArray comments = new JSONArray();
        for (Object o : s.getJSONArray("comments")) {
            JSONObject m = (JSONObject) o;
            comments.add(new JSONObject().fluentPut("author", FriendApi.user(b, m.get("authorId")))
                    .fluentPut("byAuthor", FriendApi.user(b, m.get("byUserId")))
                    .fluentPut("commentContent", m.get("commentContent")).fluentPut("shareId", s.get("id")));
        }
        view.put("favorites", favorites);
        view.put("comments", comments);
        view.put("liked", liked);
        view.put("likeCount", favorites.size());
        view.put("commentCount", comments.size());
        return view;
    }
}
