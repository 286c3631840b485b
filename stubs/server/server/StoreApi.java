// Stand-in backend: shops, second-hand goods, the phone book, call counts, the task wall, experience, points and the points mall.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class StoreApi {

    static void register(Backend b) {
        b.on("shop/list.json", true, c -> {
            List<JSONObject> shops = new ArrayList<>();
            for (JSONObject s : PropertyApi.rows(b, "shops", c.need("communityId"))) {
                if (!s.getBooleanValue("pending")) {
                    shops.add(s);
                }
            }
            List<JSONObject> views = new ArrayList<>();
            for (JSONObject s : PropertyApi.page(shops, "dateCreated", "true".equals(c.param("forward")), c.number("timestamp", 0), (int) c.number("pageSize", 5))) {
                views.add(shop(b, s));
            }
            return views;
        });
        b.on("shop/details.json", true, c -> shop(b, b.get("shops", c.need("shopId"))));
        b.on("shop/message.json", true, c -> {
            JSONObject s = b.get("shops", c.need("shopId"));
            int grade = Integer.parseInt(c.need("grade")), sum = grade, n = 1;
            for (Object o : b.table("shopMessages")) {
                JSONObject m = (JSONObject) o;
                if (s.getString("id").equals(m.getString("shopId"))) {
                    sum += m.getIntValue("grade");
                    n++;
                }
            }
            b.table("shopMessages").add(new JSONObject().fluentPut("shopId", s.get("id")).fluentPut("userId", c.user.get("id"))
                    .fluentPut("content", c.need("content")).fluentPut("grade", grade).fluentPut("dateCreated", PropertyApi.now()));
            s.put("grade", Math.round((float) sum / n));
            return null;
        });
        b.on("shop/error.json", true, c -> report(b, c, "shopReports", b.get("shops", c.need("shopId"))));
        b.on("shop/add.json", true, c -> {
            JSONObject s = new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("pending", true)
                    .fluentPut("userId", c.user.get("id")).fluentPut("dateCreated", PropertyApi.now()).fluentPut("pathList", new JSONArray());
            for (String field : new String[]{"communityId", "name", "mobile", "address"}) {
                s.put(field, c.need(field));
            }
            b.table("shops").add(s.fluentPut("description", c.param("description")));
            return null;
        });
        b.on("second/goods/list.json", true, c -> {
            String me = c.user.getString("id"), type = c.param("searchType");
            List<JSONObject> goods = new ArrayList<>();
            for (JSONObject g : PropertyApi.rows(b, "secondhand", c.need("communityId"))) {
                boolean mine = me.equals(g.getString("userId")), sell = "SELL".equals(g.getString("type"));
                if ("1".equals(type) ? sell : "2".equals(type) ? !sell : "3".equals(type) ? mine && sell : !"4".equals(type) || mine && !sell) {
                    goods.add(g);
                }
            }
            List<JSONObject> views = new ArrayList<>();
            for (JSONObject g : PropertyApi.page(goods, "dateCreated", "true".equals(c.param("forward")), c.number("timestamp", 0), 20)) {
                views.add(goods(b, g));
            }
            return views;
        });
        b.on("second/goods/details.json", true, c -> goods(b, b.get("secondhand", c.need("goodsId"))));
        b.on("second/goods/add.json", true, c -> {
            if (!"SELL".equals(c.need("type")) && !"BUY".equals(c.need("type"))) {
                throw new Backend.Refusal("类型应为 SELL 或 BUY");
            }
            JSONObject g = new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("communityId", c.need("communityId"))
                    .fluentPut("userId", c.user.get("id")).fluentPut("type", c.need("type")).fluentPut("name", c.need("name"))
                    .fluentPut("description", c.param("description")).fluentPut("price", c.param("price")).fluentPut("contact", c.param("contact"))
                    .fluentPut("deal", false).fluentPut("dateCreated", PropertyApi.now()).fluentPut("imgPath", new ArrayList<>(c.files))
                    .fluentPut("messages", new JSONArray());
            b.table("secondhand").add(g);
            return null;
        });
        b.on("second/goods/message.json", true, c -> {
            b.get("secondhand", c.need("goodsId")).getJSONArray("messages").add(new JSONObject().fluentPut("authorId", c.user.get("id"))
                    .fluentPut("byUserId", c.param("byUserId")).fluentPut("content", c.need("content")).fluentPut("dateCreated", PropertyApi.now()));
            return null;
        });
        b.on("second/goods/deal.json", true, c -> {
            own(b, c).put("deal", true);
            return null;
        });
        b.on("second/goods/deal/cancel.json", true, c -> {
            b.table("secondhand").remove(own(b, c));
            return null;
        });
        b.on("convenience/phone/list.json", true, c -> {
            List<JSONObject> phones = new ArrayList<>();
            for (JSONObject p : PropertyApi.rows(b, "phones", c.need("communityId"))) {
                if (!p.getBooleanValue("pending")) {
                    phones.add(p);
                }
            }
            List<String> groups = new ArrayList<>();
            for (JSONObject p : phones) {
                if (!groups.contains(p.getString("groupName"))) {
                    groups.add(p.getString("groupName"));
                }
            }
            phones.sort(Comparator.comparingInt(p -> groups.indexOf(p.getString("groupName"))));
            return phones;
        });
        b.on("convenience/phone/add.json", true, c -> {
            b.table("phones").add(new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("pending", true)
                    .fluentPut("userId", c.user.get("id")).fluentPut("communityId", c.need("communityId")).fluentPut("groupName", c.need("tag"))
                    .fluentPut("name", c.need("name")).fluentPut("mobile", c.need("mobile")).fluentPut("address", c.param("address"))
                    .fluentPut("description", c.param("remark")));
            return null;
        });
        b.on("convenience/phone/error.json", true, c -> report(b, c, "phoneReports", b.get("phones", c.need("phoneId"))));
        b.on("count/call.json", true, c -> {
            JSONObject row = b.get("SHOP".equals(c.need("type")) ? "shops" : "phones", c.need("id"));
            row.put("callCount", row.getIntValue("callCount") + 1);
            return null;
        });
        b.on("user/task/wall.json", true, c -> {
            List<JSONObject> tasks = new ArrayList<>();
            for (Object o : b.table("tasks")) {
                JSONObject t = (JSONObject) o;
                boolean done = t.containsKey("field") ? c.user.get(t.getString("field")) != null
                        : b.find(t.getString("table"), t.getString("column"), c.user.get("id")) != null;
                tasks.add(((JSONObject) t.clone()).fluentPut("complete", done));
            }
            return tasks;
        });
        b.on("user/rank/experience.json", true, c -> {
            int experience = c.user.getIntValue("experience"), up = 50, rank = 1;
            while (experience >= up) {
                up *= 2;
                rank++;
            }
            return new JSONObject().fluentPut("experience", experience).fluentPut("rank", rank).fluentPut("upValue", up)
                    .fluentPut("isShow", c.user.get("mobile") != null);
        });
        b.on("mall/user/score.json", true, c -> new JSONObject().fluentPut("score", String.valueOf(score(b, c.user))));
        b.on("mall/score.json", true, c -> {
            List<Object> scores = new ArrayList<>();
            for (Object o : b.table("scores")) {
                if (c.user.getString("id").equals(((JSONObject) o).getString("userId"))) {
                    scores.add(0, o);
                }
            }
            int size = (int) c.number("pageSize", 20), from = (int) Math.min((c.number("page", 1) - 1) * size, scores.size());
            return scores.subList(from, Math.min(from + size, scores.size()));
        });
        b.on("mall/score/order.json", true, c -> b.get("orders", c.need("ordersId")));
        b.on("mall/goods.json", true, c -> b.table("goods"));
        b.on("mall/buy.json", true, c -> {
            JSONObject g = b.get("goods", c.need("goodsId")), a = b.find("addresses", "userId", c.user.get("id"));
            int price = g.getIntValue("price"), stock = g.getIntValue("stock");
            if (stock <= 0) {
                throw new Backend.Refusal("该商品已兑换完");
            }
            if (score(b, c.user) < price) {
                throw new Backend.Refusal("积分不足");
            }
            g.put("stock", String.valueOf(stock - 1));
            JSONObject order = new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("userId", c.user.get("id"))
                    .fluentPut("goodsId", g.get("id")).fluentPut("goodsName", g.get("name")).fluentPut("price", g.get("price"))
                    .fluentPut("picturePath", g.get("picturePath")).fluentPut("type", "WAIT");
            if (a != null) {
                order.fluentPut("userName", a.get("name")).fluentPut("userPhone", a.get("phone")).fluentPut("address", a.get("address"))
                        .fluentPut("zipCode", a.get("zipCode"));
            }
            b.table("orders").add(order);
            b.table("scores").add(new JSONObject().fluentPut("userId", c.user.get("id")).fluentPut("dateCreated", String.valueOf(PropertyApi.now()))
                    .fluentPut("type", "兑换" + g.getString("name")).fluentPut("number", "-" + price).fluentPut("ordersId", order.get("id")));
            return null;
        });
        b.on("user/delivery/address.json", true, c -> b.find("addresses", "userId", c.user.get("id")));
        b.on("user/save/delivery/address.json", true, c -> {
            JSONObject a = b.find("addresses", "userId", c.user.get("id"));
            if (a == null) {
                a = new JSONObject().fluentPut("id", String.valueOf(b.nextId())).fluentPut("userId", c.user.get("id"));
                b.table("addresses").add(a);
            }
            for (String field : new String[]{"name", "address", "phone", "zipCode"}) {
                a.put(field, c.need(field));
            }
            return null;
        });
    }

    /** A shop as ShopCommand reads it: counts as text, its ratings newest first. */
    private static JSONObject shop(Backend b, JSONObject s) {
        JSONArray messages = new JSONArray();
        for (Object o : b.table("shopMessages")) {
            JSONObject m = (JSONObject) o;
            if (s.getString("id").equals(m.getString("shopId"))) {
                JSONObject u = PropertyApi.user(b, m.get("userId"));
                messages.add(0, new JSONObject().fluentPut("authorId", m.get("userId")).fluentPut("authorName", u.get("nickname"))
                        .fluentPut("path", u.get("avatarPath")).fluentPut("content", m.get("content")).fluentPut("dateCreated", m.get("dateCreated")));
            }
        }
        return ((JSONObject) s.clone()).fluentPut("messages", messages).fluentPut("commentCount", String.valueOf(messages.size()))
                .fluentPut("callCount", String.valueOf(s.getIntValue("callCount")));
    }

    /** A second-hand item as SecondhandCommand reads it, with its author and messages. */
    private static JSONObject goods(Backend b, JSONObject g) {
        JSONObject author = PropertyApi.user(b, g.get("userId"));
        JSONArray messages = new JSONArray();
        for (Object o : g.getJSONArray("messages")) {
            JSONObject m = (JSONObject) o, u = PropertyApi.user(b, m.get("authorId"));
            messages.add(((JSONObject) m.clone()).fluentPut("authorName", u.get("nickname")).fluentPut("path", u.get("avatarPath"))
                    .fluentPut("byName", PropertyApi.user(b, m.get("byUserId")).get("nickname")));
        }
        return ((JSONObject) g.clone()).fluentPut("authorNickname", author.get("nickname"))
                .fluentPut("authorAvatarPath", author.get("avatarPath")).fluentPut("messages", messages);
    }

    private static JSONObject own(Backend b, Backend.Call c) throws Backend.Refusal {
        JSONObject g = b.get("secondhand", c.need("goodsId"));
        if (!c.user.getString("id").equals(g.getString("userId"))) {
            throw new Backend.Refusal("只能操作自己发布的物品");
        }
        return g;
    }

    private static Object report(Backend b, Backend.Call c, String table, JSONObject row) throws Backend.Refusal {
        b.table(table).add(new JSONObject().fluentPut("targetId", row.get("id")).fluentPut("userId", c.user.get("id"))
                .fluentPut("type", c.need("type")).fluentPut("content", c.param("content")).fluentPut("dateCreated", PropertyApi.now()));
        return null;
    }

    private static int score(Backend b, JSONObject user) {
        int score = 0;
        for (Object o : b.table("scores")) {
            JSONObject s = (JSONObject) o;
            score += user.getString("id").equals(s.getString("userId")) ? Integer.parseInt(s.getString("number")) : 0;
        }
        return score;
    }
}
