// Stand-in backend: announcements, notices, help, property requests (repairs, complaints) with comments, air quality.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class PropertyApi {
    private static long last;

    static void register(Backend b) {
        b.on("announcements.json", true, c -> page(rows(b, "announcements", c.need("communityId")), "id",
                !"true".equals(c.param("forward")), c.number("timestamp", 0), 20));
        b.on("announcement.json", true, c -> b.get("announcements", c.need("id")));
        b.on("announcement/add.json", true, c -> {
            JSONObject a = new JSONObject().fluentPut("id", b.nextId()).fluentPut("communityId", c.need("communityId"))
                    .fluentPut("title", c.need("title")).fluentPut("content", c.need("content")).fluentPut("author", c.user.get("nickname"))
                    .fluentPut("dateCreated", now()).fluentPut("paths", new JSONArray()).fluentPut("type", "TEXT");
            b.table("announcements").add(a);
            return a;
        });
        b.on("demand/add.json", true, c -> {
            JSONObject d = new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("communityId", c.user.get("communityId"))
                    .fluentPut("userId", c.user.get("id")).fluentPut("type", c.need("type")).fluentPut("content", c.need("content"))
                    .fluentPut("paths", String.join(",", c.files)).fluentPut("createDate", now());
            b.table("demands").add(d);
            return d.getString("id");
        });
        b.on("demand/unsolved/list.json", true, c -> ids(b, c, false));
        b.on("demand/solved/list.json", true, c -> ids(b, c, true));
        b.on("demand/{id}.json", true, c -> {
            JSONObject d = b.get("demands", c.param("{id}")), u = user(b, d.get("userId"));
            return ((JSONObject) d.clone()).fluentPut("authorId", d.get("userId")).fluentPut("authorName", u.get("nickname"))
                    .fluentPut("authorAvatarPath", u.get("avatarPath")).fluentPut("authorStatus", u.get("status"))
                    .fluentPut("replyDate", d.getString("replyDate"));
        });
        b.on("demand/comment/count.json", true, c -> {
            JSONObject u = user(b, b.get("demands", c.need("demandId")).get("userId"));
            return new JSONObject().fluentPut("commentCount", comments(b, c.need("demandId")).size())
                    .fluentPut("authorPath", u.get("avatarPath")).fluentPut("status", u.get("status"));
        });
        b.on("demand/comment/list.json", true, c -> comments(b, c.need("demandId")));
        b.on("demand/comment/add.json", true, c -> {
            b.get("demands", c.need("commentId"));
            JSONObject m = new JSONObject().fluentPut("demandId", c.need("commentId")).fluentPut("userId", c.user.get("id"))
                    .fluentPut("content", c.need("content")).fluentPut("dateCreated", now());
            b.table("demandComments").add(m);
            return m;
        });
        b.on("notices.json", true, c -> {
            List<JSONObject> notices = rows(b, "notices", c.user.get("communityId"));
            for (JSONObject d : rows(b, "demands", c.user.get("communityId"))) {
                if ("NOTICE".equals(d.getString("type"))) {
                    notices.add(new JSONObject().fluentPut("title", user(b, d.get("userId")).get("nickname")).fluentPut("content", d.get("content"))
                            .fluentPut("imagePaths", d.get("paths")).fluentPut("date", d.get("createDate")));
                }
            }
            notices.sort((x, y) -> Long.compare(y.getLongValue("date"), x.getLongValue("date")));
            return notices;
        });
        b.on("help.json", true, c -> {
            if (c.param("id") != null) {
                return help(b, b.get("help", c.param("id")));
            }
            List<JSONObject> help = new ArrayList<>();
            for (JSONObject h : rows(b, "help", c.user.get("communityId"))) {
                help.add(help(b, h));
            }
            return help;
        });
        // a comment on the post, or with commentId a reply to one of its comments
        b.on("help/comment/add.json", true, c -> {
            JSONObject h = b.get("help", c.need("id")), to = c.param("commentId") == null ? h : comment(h, c.param("commentId"));
            ((JSONArray) to.computeIfAbsent(to == h ? "commandList" : "commentCommands", k -> new JSONArray())).add(new JSONObject()
                    .fluentPut("id", String.valueOf(b.nextId())).fluentPut("authorId", c.user.get("id")).fluentPut("commentContent", c.need("content"))
                    .fluentPut("dateCreated", String.valueOf(now())).fluentPut("markSolved", false));
            return help(b, h);
        });
        b.on("help/comment/solve.json", true, c -> {
            JSONObject h = b.get("help", c.need("id"));
            comment(h, c.need("commentId"));
            for (Object m : h.getJSONArray("commandList")) {
                ((JSONObject) m).put("markSolved", c.need("commentId").equals(((JSONObject) m).getString("id")));
            }
            return help(b, h);
        });
        b.on("repairment.json", true, c -> {
            List<JSONObject> repairs = new ArrayList<>();
            for (JSONObject d : rows(b, "demands", c.user.get("communityId"))) {
                if ("REPAIR".equals(d.getString("type")) && c.user.getString("id").equals(d.getString("userId"))) {
                    repairs.add(0, new JSONObject().fluentPut("title", "报修").fluentPut("content", d.get("content"))
                            .fluentPut("imagePaths", d.get("paths")).fluentPut("state", d.containsKey("replyDate") ? "done" : d.containsKey("processDate") ? "process" : "submit")
                            .fluentPut("propertyWorker", d.get("propertyWorker")).fluentPut("processMessage", d.get("processMessage"))
                            .fluentPut("submitTime", d.get("createDate")).fluentPut("processTime", d.get("processDate")).fluentPut("doneTime", d.get("replyDate")));
                }
            }
            return repairs;
        });
        b.on("air.json", true, c -> {
            JSONObject air = b.find("air", "city", c.need("city"));
            if (air == null) {
                throw new Backend.Refusal("404", "暂无该城市的空气质量数据");
            }
            return air;
        });
    }

    /** Strictly rising millis, so that paging by date never skips a row. */
    static synchronized long now() {
        last = Math.max(System.currentTimeMillis(), last + 1);
        return last;
    }

    static JSONObject user(Backend b, Object id) {
        JSONObject user = b.find("users", "id", id);
        return user == null ? new JSONObject() : user;
    }

    static List<JSONObject> rows(Backend b, String table, Object communityId) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : b.table(table)) {
            if (String.valueOf(communityId).equals(((JSONObject) o).getString("communityId"))) {
                rows.add((JSONObject) o);
            }
        }
        return rows;
    }

    /** Newest first, size rows: the newest (timestamp 0), or those older or newer than the timestamp. */
    static List<JSONObject> page(List<JSONObject> rows, String field, boolean older, long timestamp, int size) {
        rows.sort((x, y) -> Long.compare(y.getLongValue(field), x.getLongValue(field)));
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject row : rows) {
            long at = row.getLongValue(field);
            if (page.size() < size && (timestamp == 0 || (older ? at < timestamp : at > timestamp))) {
                page.add(row);
            }
        }
        return page;
    }

    /** "<query time>,id,id...": the rows are the tokens after the first; the solved tab asks next from that time. */
    private static String ids(Backend b, Backend.Call c, boolean solved) {
        List<JSONObject> demands = rows(b, "demands", c.user.get("communityId"));
        String date = solved ? "replyDate" : "createDate";
        demands.sort((x, y) -> Long.compare(y.getLongValue(date), x.getLongValue(date)));
        StringBuilder ids = new StringBuilder(String.valueOf(now()));
        for (JSONObject d : demands) {
            if (!"NOTICE".equals(d.getString("type")) && d.containsKey("replyDate") == solved
                    && d.getLongValue(date) > c.number("lastQueryDate", 0)) {
                ids.append(',').append(d.getString("id"));
            }
        }
        return ids.toString();
    }

    private static List<JSONObject> comments(Backend b, String demandId) {
        List<JSONObject> comments = new ArrayList<>();
        for (Object o : b.table("demandComments")) {
            JSONObject m = (JSONObject) o;
            if (demandId.equals(m.getString("demandId"))) {
                JSONObject u = user(b, m.get("userId"));
                comments.add(new JSONObject().fluentPut("authorId", m.get("userId")).fluentPut("authorName", u.get("nickname"))
                        .fluentPut("authorAvatarPath", u.get("avatarPath")).fluentPut("content", m.get("content"))
                        .fluentPut("dateCreated", m.get("dateCreated")));
            }
        }
        return comments;
    }

    /** A help post as the app reads it: its authors resolved, and the comment marked solved. */
    private static JSONObject help(Backend b, JSONObject h) {
        JSONObject view = authors(b, h);
        for (Object m : view.getJSONArray("commandList")) {
            if (((JSONObject) m).getBooleanValue("markSolved")) {
                view.put("solvedComment", m);
                break;
            }
        }
        return view;
    }

    private static JSONObject comment(JSONObject help, String id) throws Backend.Refusal {
        for (Object m : help.getJSONArray("commandList")) {
            if (id.equals(((JSONObject) m).getString("id"))) {
                return (JSONObject) m;
            }
        }
        throw new Backend.Refusal("404", "没有找到");
    }

    /** A help post or comment with its authorId resolved, its replies likewise. */
    private static JSONObject authors(Backend b, JSONObject node) {
        JSONObject view = (JSONObject) node.clone(), u = user(b, node.get("authorId"));
        view.put("author", new JSONObject().fluentPut("nickname", u.get("nickname")).fluentPut("avatarPath", u.get("avatarPath")));
        for (String key : new String[]{"commandList", "commentCommands"}) {
            JSONArray children = new JSONArray();
            for (Object o : node.containsKey(key) ? node.getJSONArray(key) : children) {
                children.add(authors(b, (JSONObject) o));
            }
            view.put(key, children);
        }
        return view;
    }
}
