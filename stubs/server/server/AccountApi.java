// Stand-in backend: the start and the account (login, register, password, phone, profile, communities, houses).
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

class AccountApi {
    /** communities.json: page size, and how near a located community must be */
    private static final int PAGE = 20;
    private static final double NEAR_KM = 5;

    static void register(Backend b) {
        b.on("user/login", false, c -> {
            JSONObject user = b.find("users", "mobile", c.need("mobile"));
            if (user == null || !c.need("password").equals(user.getString("password"))) {
                throw new Backend.Refusal("手机号或密码错误");
            }
            return login(b, user);
        });
        b.on("user/thridpartylogin.json", false, c -> {
            String uid = c.need("type") + ":" + c.need("uid");
            JSONObject user = b.find("users", "uid", uid);
            if (user == null) {
                user = newUser(b);
                user.put("uid", uid);
            }
            return login(b, user);
        });
        b.on("user/register/captcha.json", false, c -> {
            if (b.find("users", "mobile", c.need("mobile")) != null) {
                throw new Backend.Refusal("该手机号已注册");
            }
            b.sendCaptcha(c.need("mobile"));
            return null;
        });
        b.on("user/register.json", false, c -> {
            b.checkCaptcha(c.need("mobile"), c.need("captcha"));
            JSONObject user = newUser(b);
            user.put("mobile", c.need("mobile"));
            user.put("password", c.need("password"));
            return login(b, user);
        });
        b.on("user/password/captcha.json", false, c -> {
            if (b.find("users", "mobile", c.need("mobile")) == null) {
                throw new Backend.Refusal("该手机号未注册");
            }
            b.sendCaptcha(c.need("mobile"));
            return null;
        });
        b.on("user/forgotpassword.json", false, c -> {
            b.checkCaptcha(c.need("mobile"), c.need("captcha"));
            b.find("users", "mobile", c.need("mobile")).put("password", c.need("password"));
            return null;
        });
        b.on("user/dologout", true, c -> {
            b.tokens.remove(c.token);
            return null;
        });
        b.on("user/binding/captcha.json", true, c -> {
            JSONObject owner = b.find("users", "mobile", c.need("mobile"));
            if (owner != null && owner != c.user) {
                throw new Backend.Refusal("该手机号已被绑定");
            }
            b.sendCaptcha(c.need("mobile"));
            return null;
        });
        b.on("user/binding.json", true, c -> {
            b.checkCaptcha(c.need("mobile"), c.need("captcha"));
            c.user.put("mobile", c.need("mobile"));
            return null;
        });
        b.on("user/update.json", true, c -> {
            for (String field : new String[]{"nickname", "gender", "birthDate", "signature", "interesting", "tag", "inviteCode"}) {
                if (c.param(field) != null) {
                    c.user.put(field, c.param(field));
                }
            }
            if (c.param("communityId") != null) {
                b.get("communities", c.param("communityId"));
                c.user.put("communityId", c.param("communityId"));
                c.user.put("lastUpdateCommunity", System.currentTimeMillis());
            }
            if (!c.files.isEmpty()) {
                c.user.put("avatarPath", c.files.get(0));
            }
            return view(b, c.user);
        });
        b.on("user/details.json", true, c -> view(b, b.get("users", c.need("userId"))));
        b.on("communities.json", true, c -> {
            String keyword = c.param("keyword") == null ? "" : c.param("keyword");
            // without a keyword, a position asks for the communities near it, nearest first
            boolean near = keyword.isEmpty() && c.param("lat") != null && c.param("lng") != null;
            double lat = near ? Double.parseDouble(c.param("lat")) : 0, lng = near ? Double.parseDouble(c.param("lng")) : 0;
            List<JSONObject> found = new ArrayList<>();
            for (Object o : b.table("communities")) {
                JSONObject community = (JSONObject) o;
                if (near ? distance(community, lat, lng) < NEAR_KM
                        : community.getString("name").contains(keyword) || community.getString("address").contains(keyword)) {
                    found.add(community);
                }
            }
            if (near) {
                found.sort(Comparator.comparingDouble(o -> distance(o, lat, lng)));
            }
            int from = (int) Math.min(found.size(), (c.number("page", 1) - 1) * PAGE);
            List<JSONObject> page = new ArrayList<>();
            for (JSONObject community : found.subList(from, Math.min(found.size(), from + PAGE))) {
                page.add(community(b, community));
            }
            return page;
        });
        b.on("community/add.json", true, c -> {
            JSONObject community = new JSONObject();
            community.put("id", b.nextId());
            community.put("city", c.need("city"));
            community.put("name", c.need("name"));
            community.put("address", c.param("address") == null ? "" : c.param("address"));
            b.table("communities").add(community);
            return community(b, community);
        });
        b.on("community/related/count.json", true, c -> community(b, b.get("communities", c.need("communityId"))));
        b.on("house/info.json", true, c -> c.user.getJSONObject("house"));
        b.on("house/add.json", true, c -> {
            JSONObject house = new JSONObject();
            for (String field : new String[]{"buildNo", "unitNo", "floorNo", "houseNo"}) {
                house.put(field, c.need(field));
            }
            house.put("picPath", c.files.isEmpty() ? null : c.files.get(0));
            c.user.put("house", house);
            c.user.put("status", "PENDING");
            return null;
        });
        b.on("feedback/add.json", true, c -> {
            JSONObject feedback = new JSONObject();
            feedback.put("content", c.need("content"));
            feedback.put("userId", c.user.get("id"));
            b.table("feedback").add(feedback);
            return null;
        });
    }

    private static JSONObject newUser(Backend b) {
        JSONObject user = new JSONObject();
        user.put("id", String.valueOf(b.nextId()));
        b.table("users").add(user);
        return user;
    }

    private static JSONObject login(Backend b, JSONObject user) {
        String token = UUID.randomUUID().toString();
        b.tokens.put(token, user);
        JSONObject login = new JSONObject();
        login.put("token", token);
        login.put("user", view(b, user));
        login.put("lastUpdateCommunity", user.get("lastUpdateCommunity"));
        return login;
    }

    /** A user as the app reads it: no password, with the community. */
    static JSONObject view(Backend b, JSONObject user) {
        JSONObject view = (JSONObject) user.clone();
        view.remove("password");
        view.remove("uid");
        JSONObject community = b.find("communities", "id", user.get("communityId"));
        if (community != null) {
            view.put("community", community(b, community));
            view.put("communityName", community.getString("name"));
        }
        return view;
    }

    /** km between a community and a point, near enough for a town */
    private static double distance(JSONObject community, double lat, double lng) {
        if (community.get("lat") == null) {
            return Double.MAX_VALUE;
        }
        double dy = community.getDoubleValue("lat") - lat;
        double dx = (community.getDoubleValue("lng") - lng) * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dx * dx + dy * dy) * 111.2;
    }

    static JSONObject community(Backend b, JSONObject community) {
        JSONObject view = new JSONObject();
        view.put("communityId", community.getInteger("id"));
        view.put("name", community.getString("name"));
        view.put("address", community.getString("address"));
        view.put("city", community.getString("city"));
        view.put("airCode", community.getLongValue("airCode"));
        int users = 0;
        for (Object o : b.table("users")) {
            users += community.getString("id").equals(((JSONObject) o).getString("communityId")) ? 1 : 0;
        }
        view.put("usersCount", users);
        return view;
    }
}
