/*
 * Stand-in for the app's server, which cannot be had here: an HTTP server on 127.0.0.1 in the
 * same JVM that answers every endpoint the app posts to from in-memory state, checking each
 * token as the app signs it. It cannot send SMS: it prints the login code.
 */
package com.tortelix.dicall.host;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppServer {
    private static final String SALT = "YOUR_SIGN_SALT";
    private static final int PAGE_SIZE = 10;

    /** A user: made on the first login, with three free calls. */
    private static class User {
        final int id;
        final String phone;
        int callsLeft = 3;

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    private final HttpServer server;
    private final Set<String> adminPhones;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    /** Middle number to the bound pair {phonea, phoneb}; a number absent here is free. */
    public final Map<String, String[]> bindings = new LinkedHashMap<>();
    private final List<String> middlePool = Arrays.asList("17100000001", "17100000002", "17100000003");
    /** Oldest first; both kinds of rows are shaped as MsgBoardInfo. */
    private final List<JSONObject> messages = new ArrayList<>();
    public final List<JSONObject> advice = new ArrayList<>();
    private final List<JSONObject> vipPackages = new ArrayList<>();
    public final List<JSONObject> orders = new ArrayList<>();
    private int nextRecId = 1;

    public AppServer(String... adminPhones) throws IOException {
        this.adminPhones = new HashSet<>(Arrays.asList(adminPhones));
        vipPackages.add(vip("1", "月度会员", "30", "一个月内不限次数拨打"));
        vipPackages.add(vip("2", "年度会员", "298", "一年内不限次数拨打"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The back office: puts a reply under a message or a feedback row. */
    public synchronized void reply(int recId, String content, String color) {
        List<JSONObject> all = new ArrayList<>(messages);
        all.addAll(advice);
        for (JSONObject row : all) {
            if (row.getIntValue("RecID") == recId) {
                row.put("ReplyContent", content);
                row.put("ReplyColor", color);
            }
        }
    }

    private static JSONObject vip(String id, String title, String price, String summary) {
        JSONObject vip = new JSONObject();
        vip.put("VipID", id);
        vip.put("VipTitle", title);
        vip.put("VipPrice", price);
        vip.put("VipSale", price);
        vip.put("VipSummary", summary);
        vip.put("VipPic", "");
        return vip;
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject answer(int code, String des, Object result) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("des", des);
        json.put("result", result);
        return json;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            String name = exchange.getRequestURI().getPath().substring(1);
            synchronized (this) {
                reply = dispatch(name, params);
            }
        } catch (Exception e) {
            reply = answer(-1, "服务器错误：" + e, null);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject dispatch(String name, Map<String, String> p) throws Exception {
        String timestamp = p.get("timestamp"), imei = p.get("imei"), phone = p.get("phone");
        if (name.equals("DCSetMobileCode.ashx") || name.equals("DCRegister.ashx")) {
            if (!md5(SALT + timestamp + phone + imei).equals(p.get("token"))) {
                return answer(-1, "签名错误", null);
            }
            return name.equals("DCSetMobileCode.ashx") ? sendCode(phone) : register(phone, p.get("code"));
        }
        int userId = Integer.parseInt(p.get("userid"));
        String signed = SALT + timestamp + (userId > 0 ? userId : "") + imei;
        if (!md5(signed).equals(p.get("token"))) {
            return answer(-1, "签名错误", null);
        }
        User user = usersById.get(userId);
        if (user == null && !name.equals("DCGetMessageList.ashx")) {
            return answer(-1, "请先登录", null);
        }
        switch (name) {
            case "DCGetMeCount.ashx":
                JSONObject me = new JSONObject();
                me.put("Phone", user.phone);
                me.put("TimesNow", String.valueOf(user.callsLeft));
                return answer(1, "", me);
            case "DCPhoneBind.ashx":
                return bind(user, p.get("phonea"), p.get("phoneb"));
            case "DCPhoneCancel.ashx":
                String[] pair = bindings.get(p.get("middlenumber"));
                if (pair != null && pair[0].equals(p.get("phonea")) && pair[1].equals(p.get("phoneb"))) {
                    bindings.remove(p.get("middlenumber"));
                }
                return answer(1, "", null);
            case "DCGetMessageList.ashx":
                return messagePage(user, Integer.parseInt(p.get("pagenum")));
            case "DCAddMessage.ashx":
                return addRow(messages, user, p.get("content"), "");
            case "DCDelMsgAdmin.ashx":
                if (!adminPhones.contains(user.phone)) {
                    return answer(-1, "没有删除权限", null);
                }
                messages.removeIf(row -> row.getString("RecID").equals(p.get("recid")));
                return answer(1, "删除成功", null);
            case "DCGetMyAdvice.ashx":
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject row : advice) {
                    if (row.getIntValue("ClientID") == user.id) {
                        mine.add(0, row);
                    }
                }
                return mine.isEmpty() ? answer(0, "暂无反馈", null) : answer(1, "", mine);
            case "DCAddAdvice.ashx":
                JSONObject added = addRow(advice, user, p.get("content"), "提交成功，感谢您的反馈");
                if (added.getIntValue("code") > 0) {
                    added.getJSONObject("result").put("Type", p.get("type"));
                }
                return added;
            case "DCGetVipList.ashx":
                return answer(1, "", vipPackages);
            case "DCVipOrder.ashx":
                return order(user, p.get("vipid"));
            default:
                return answer(-1, "没有这个接口：" + name, null);
        }
    }

    private JSONObject sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return answer(1, "验证码已发送", null);
    }

    private JSONObject register(String phone, String code) {
        if (code == null || !code.equals(codes.get(phone))) {
            return answer(-1, "验证码错误", null);
        }
        codes.remove(phone);
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = new User(usersById.size() + 1, phone);
            usersByPhone.put(phone, user);
            usersById.put(user.id, user);
        }
        JSONObject result = new JSONObject();
        result.put("UserID", user.id);
        result.put("Phone", user.phone);
        return answer(1, "登录成功", result);
    }

    private JSONObject bind(User user, String phoneA, String phoneB) {
        if (phoneB == null || !phoneB.matches("\\d+")) {
            return answer(-1, "号码格式不正确", null);
        }
        if (user.callsLeft <= 0) {
            return answer(-9, "免费通话次数已用完，开通会员后可继续拨打", null);
        }
        for (String middle : middlePool) {
            if (!bindings.containsKey(middle)) {
                bindings.put(middle, new String[]{phoneA, phoneB});
                user.callsLeft--;
                JSONObject result = new JSONObject();
                result.put("MiddleNumber", middle);
                return answer(1, "", result);
            }
        }
        return answer(-1, "线路繁忙，请稍后再试", null);
    }

    private JSONObject messagePage(User user, int page) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = messages.size() - 1 - page * PAGE_SIZE; i >= 0 && rows.size() < PAGE_SIZE; i--) {
            rows.add(messages.get(i));
        }
        JSONObject json = rows.isEmpty() ? answer(0, "没有更多留言了", null) : answer(1, "", rows);
        json.put("ext", user != null && adminPhones.contains(user.phone) ? 1 : 0);
        return json;
    }

    private JSONObject addRow(List<JSONObject> table, User user, String content, String des) {
        if (content == null || content.trim().isEmpty()) {
            return answer(0, "内容不能为空", null);
        }
        JSONObject row = new JSONObject();
        row.put("RecID", nextRecId++);
        row.put("ClientID", user.id);
        row.put("ClientName", user.phone.replaceAll("^(\\d{3})\\d{4}(\\d*)$", "$1****$2"));
        row.put("Content", content);
        row.put("PostTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        row.put("ReplyContent", "");
        row.put("ReplyColor", "");
        table.add(row);
        return answer(1, des, row);
    }

    private JSONObject order(User user, String vipId) {
        for (JSONObject vip : vipPackages) {
            if (vip.getString("VipID").equals(vipId)) {
                JSONObject order = new JSONObject();
                order.put("OrderID", "DC" + System.currentTimeMillis() + orders.size());
                order.put("Title", vip.getString("VipTitle"));
                order.put("Money", String.valueOf(Integer.parseInt(vip.getString("VipSale")) * 100));
                order.put("Credit", 0);
                order.put("WXPartner", "1230000109");
                order.put("WXKey", "stand-in-merchant-key");
                order.put("UserID", user.id);
                order.put("Paid", false);
                orders.add(order);
                return answer(1, "", order);
            }
        }
        return answer(-1, "没有这个会员套餐", null);
    }
}
