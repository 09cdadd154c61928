/*
 * Reads instruments and daily bars from two CSV files and builds block bars from their members.
 * From these bars it derives quotes, minute lines, K-lines, search and rankings, while market
 * status comes from the current clock. Minute lines and order books are pseudo-random but seeded
 * by symbol and date, so repeated calls give the same numbers.
 */
package com.welvarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app's backend, written from the app's callers: the market part. Holds the
 * instruments (symbols.csv) and their daily bars (bars.csv; block bars are computed from their
 * members) and computes from them quotes, minute lines, K-lines, search, ranking and market state.
 */
final class MarketData {

    static final ZoneId CN = ZoneId.of("Asia/Shanghai");

    static final class Bar {
        String date;
        double open, high, low, close, factor;
        long vol;
    }

    static final class Sym {
        String symbol, name, py, type, tpl;
        long shares;
        double eps;
        int digits = 2;
        List<String> members = new ArrayList<>();
        List<Bar> bars = new ArrayList<>();
    }

    final Map<String, Sym> syms = new LinkedHashMap<>();

    /** 2-letter quote field codes and the long names they stand for. */
    private static final Map<String, String> CODES = new LinkedHashMap<>();
    static {
        String[] c = {"nm", "name", "tp", "type", "ct", "tpl", "tl", "tpl", "la", "last", "cg", "change",
            "df", "diff", "pc", "pac", "pm", "pat", "st", "status", "tm", "time", "op", "open",
            "hi", "high", "lo", "low", "vl", "vol", "tr", "turnover", "pe", "pe", "mc", "mc"};
        for (int i = 0; i < c.length; i += 2) {
            CODES.put(c[i], c[i + 1]);
        }
    }

    private static final String[] OBJECT_FIELDS = {"symbol", "name", "type", "tpl", "status", "time",
        "open", "high", "low", "last", "preclose", "vol", "volume", "value", "vwap", "change", "diff",
        "turnover", "pe", "trailingPE", "eps", "mc", "stime", "ltime", "iptime", "marketTime"};

    MarketData(Path dir) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("symbols.csv"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",", -1);
            Sym s = new Sym();
            s.symbol = f[0];
            s.name = f[1];
            s.py = f[2];
            s.type = f[3];
            s.tpl = f[4];
            s.shares = Long.parseLong(f[5]);
            s.eps = Double.parseDouble(f[6]);
            if (!f[7].isEmpty()) {
                s.members = Arrays.asList(f[7].split("\\|"));
            }
            syms.put(s.symbol, s);
        }
        Sym cur = null;
        for (String line : Files.readAllLines(dir.resolve("bars.csv"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("@")) {
                cur = syms.get(line.substring(1).trim());
                continue;
            }
            String[] f = line.split(",");
            Bar b = new Bar();
            b.date = f[0];
            b.open = Double.parseDouble(f[1]);
            b.high = Double.parseDouble(f[2]);
            b.low = Double.parseDouble(f[3]);
            b.close = Double.parseDouble(f[4]);
            b.vol = Long.parseLong(f[5]) * 100;
            b.factor = f.length > 6 ? Double.parseDouble(f[6]) : 1;
            cur.digits = f[4].length() - f[4].indexOf('.') - 1;
            cur.bars.add(b);
        }
        for (Sym s : syms.values()) {
            if (s.bars.isEmpty() && !s.members.isEmpty()) {
                blockBars(s);
            }
        }
    }

    /** A block's bars: its members' float market value (on back-adjusted prices), based at 1000. */
    private void blockBars(Sym s) {
        List<Bar> first = syms.get(s.members.get(0)).bars;
        double base = 0;
        for (String m : s.members) {
            Sym ms = syms.get(m);
            base += ms.shares * ms.bars.get(0).close * ms.bars.get(0).factor;
            s.shares += ms.shares;
        }
        for (int i = 0; i < first.size(); i++) {
            Bar b = new Bar();
            b.date = first.get(i).date;
            b.factor = 1;
            for (String m : s.members) {
                Sym ms = syms.get(m);
                Bar mb = ms.bars.get(i);
                double k = ms.shares * mb.factor * 1000 / base;
                b.open += mb.open * k;
                b.high += mb.high * k;
                b.low += mb.low * k;
                b.close += mb.close * k;
                b.vol += mb.vol;
            }
            b.open = round(b.open, 2);
            b.high = round(b.high, 2);
            b.low = round(b.low, 2);
            b.close = round(b.close, 2);
            s.bars.add(b);
        }
    }

    static double round(double v, int digits) {
        double p = Math.pow(10, digits);
        return Math.round(v * p) / p;
    }

    /** Previous close of bar i, in the price terms of bar i (an ex-date scales it by the factors). */
    static double preclose(Sym s, int i) {
        Bar b = s.bars.get(i);
        if (i == 0) {
            return b.open;
        }
        Bar p = s.bars.get(i - 1);
        return round(p.close * p.factor / b.factor, s.digits);
    }

    static long epoch(String date, String hhmm, ZoneId zone) {
        return LocalDateTime.parse(date + hhmm, DateTimeFormatter.ofPattern("yyyyMMddHHmm"))
            .atZone(zone).toEpochSecond();
    }

    /** One quote value of bar i by long name (unknown names give null). */
    JsonElement value(Sym s, int i, String name) {
        Bar b = s.bars.get(i);
        double pre = preclose(s, i);
        String tpl = s.tpl.toLowerCase(Locale.ROOT);
        ZoneId zone = ZoneId.of(tpl.endsWith("_ny") || tpl.endsWith("_nq") ? "America/New_York" : "Asia/Shanghai");
        String time = String.valueOf(epoch(b.date, zone.equals(CN) ? "1500" : "1600", zone));
        double amount = b.vol * (b.open + b.high + b.low + b.close) / 4;
        switch (name) {
            case "symbol": return new JsonPrimitive(s.symbol);
            case "name": return new JsonPrimitive(s.name);
            case "type": return new JsonPrimitive(s.type);
            case "tpl": return new JsonPrimitive(s.tpl);
            case "status": return new JsonPrimitive("L");
            case "pat": return new JsonPrimitive("");
            case "time": case "stime": case "ltime": case "iptime": case "marketTime": return new JsonPrimitive(time);
            case "open": return new JsonPrimitive(b.open);
            case "high": return new JsonPrimitive(b.high);
            case "low": return new JsonPrimitive(b.low);
            case "last": case "pac": return new JsonPrimitive(b.close);
            case "preclose": return new JsonPrimitive(pre);
            case "vol": case "volume": return new JsonPrimitive(b.vol);
            case "value": return new JsonPrimitive(Math.round(amount));
            case "vwap": return new JsonPrimitive(b.vol == 0 ? b.close : round(amount / b.vol, s.digits));
            case "change": return new JsonPrimitive(round((b.close - pre) / pre * 100, 2));
            case "diff": return new JsonPrimitive(round(b.close - pre, s.digits));
            case "turnover": return s.shares == 0 ? JsonNull.INSTANCE : new JsonPrimitive(round(b.vol * 100.0 / s.shares, 2));
            case "pe": case "trailingPE": return s.eps == 0 ? JsonNull.INSTANCE : new JsonPrimitive(round(b.close / s.eps, 2));
            case "eps": return s.eps == 0 ? JsonNull.INSTANCE : new JsonPrimitive(s.eps);
            case "mc": return new JsonPrimitive(Math.round(b.close * s.shares));
            default: return JsonNull.INSTANCE;
        }
    }

    /** A quote as an array in the order of fields: 2-letter codes run together, or long names with commas. */
    JsonArray quoteArray(Sym s, int i, String fields) {
        JsonArray a = new JsonArray();
        List<String> names = new ArrayList<>();
        if (fields.contains(",") || CODES.containsValue(fields) || Arrays.asList(OBJECT_FIELDS).contains(fields)
                || !CODES.containsKey(fields.substring(0, Math.min(2, fields.length())))) {
            names.addAll(Arrays.asList(fields.split(",")));
        } else {
            for (int k = 0; k + 2 <= fields.length(); k += 2) {
                names.add(CODES.getOrDefault(fields.substring(k, k + 2), "?"));
            }
        }
        for (String n : names) {
            a.add(value(s, i, n.trim()));
        }
        return a;
    }

    /** A quote as an object with long names and a 5-level order book around the last price. */
    JsonObject quoteObject(Sym s, int i) {
        JsonObject o = new JsonObject();
        for (String n : OBJECT_FIELDS) {
            o.add(n, value(s, i, n));
        }
        Bar b = s.bars.get(i);
        double tick = Math.pow(10, -s.digits);
        Random r = new Random((s.symbol + b.date).hashCode());
        for (int k = 1; k <= 5; k++) {
            o.addProperty("s" + k + "p", round(b.close + tick * k, s.digits));
            o.addProperty("s" + k + "v", (r.nextInt(900) + 10) * 100);
            o.addProperty("b" + k + "p", round(b.close - tick * (k - 1), s.digits));
            o.addProperty("b" + k + "v", (r.nextInt(900) + 10) * 100);
        }
        return o;
    }

    /** KQL quote: {"data":{symbol: array|object}, "mtime"}; unknown symbols are left out. */
    JsonObject quote(JsonObject p) {
        String fields = StubServer.str(p, "fields", "");
        JsonObject data = new JsonObject();
        JsonArray symbols = p.has("symbols") && p.get("symbols").isJsonArray() ? p.getAsJsonArray("symbols") : new JsonArray();
        for (JsonElement e : symbols) {
            Sym s = syms.get(e.getAsString());
            if (s != null) {
                int i = s.bars.size() - 1;
                data.add(e.getAsString(), fields.isEmpty() ? quoteObject(s, i) : quoteArray(s, i, fields));
            }
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("mtime", System.currentTimeMillis());
        return o;
    }

    /** Minute prices of bar i, 242 points (9:30-11:30, 13:00-15:00) from open via the day's extremes to close. */
    double[][] minutes(Sym s, int i) {
        Bar b = s.bars.get(i);
        Random r = new Random((s.symbol + b.date).hashCode());
        boolean up = b.close >= b.open;
        int[] at = {0, 20 + r.nextInt(90), 130 + r.nextInt(90), 241};
        double[] way = {b.open, up ? b.low : b.high, up ? b.high : b.low, b.close};
        double[][] rows = new double[242][3];
        double[] w = new double[242];
        double sum = 0;
        for (int t = 0; t < 242; t++) {
            w[t] = (1 + 3 * Math.pow((t - 120.5) / 120.5, 2)) * (0.6 + 0.8 * r.nextDouble());
            sum += w[t];
        }
        for (int t = 0, k = 0; t < 242; t++) {
            while (t > at[k + 1]) {
                k++;
            }
            double p = way[k] + (way[k + 1] - way[k]) * (t - at[k]) / (double) (at[k + 1] - at[k]);
            if (t != at[k] && t != at[k + 1]) {
                p += (b.high - b.low) * 0.08 * (r.nextDouble() * 2 - 1);
            }
            int min = t <= 120 ? 570 + t : 780 + t - 121;
            rows[t][0] = min / 60 * 100 + min % 60;
            rows[t][1] = round(Math.max(b.low, Math.min(b.high, p)), s.digits);
            rows[t][2] = Math.round(b.vol * w[t] / sum);
        }
        return rows;
    }

    /** One day's minute line {"date":"MM-dd","list":[[HHMM, price, volume], ...]}. */
    JsonObject minuteDay(Sym s, int i) {
        JsonObject o = new JsonObject();
        String d = s.bars.get(i).date;
        o.addProperty("date", d.substring(4, 6) + "-" + d.substring(6));
        JsonArray list = new JsonArray();
        for (double[] row : minutes(s, i)) {
            JsonArray a = new JsonArray();
            a.add((int) row[0]);
            a.add(row[1]);
            a.add((long) row[2]);
            list.add(a);
        }
        o.add("list", list);
        return o;
    }

    /** mline.d1 (today's minutes) or mline.d4 (the four sessions before, oldest first). */
    JsonObject mline(JsonObject p, boolean four) {
        JsonObject o = new JsonObject();
        Sym s = syms.get(StubServer.str(p, "symbol", ""));
        if (s == null) {
            return o;
        }
        int n = s.bars.size() - 1;
        if (!four) {
            o.add("data", minuteDay(s, n));
            return o;
        }
        JsonArray days = new JsonArray();
        for (int i = Math.max(0, n - 4); i < n; i++) {
            days.add(minuteDay(s, i));
        }
        o.add("data", days);
        return o;
    }

    /**
     * kline.day|week|month: {"data":{"list":[[date, last, open, high, close, low, volume, amount,
     * turnover%, ma5, ma10, ma20], ...]}}, oldest first; qfq/hfq scale prices by the factor column.
     */
    JsonObject kline(String period, JsonObject p) {
        JsonObject o = new JsonObject();
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        data.add("list", list);
        o.add("data", data);
        Sym s = syms.get(StubServer.str(p, "symbol", ""));
        if (s == null) {
            return o;
        }
        String type = StubServer.str(p, "type", "qfq");
        double f0 = s.bars.get(0).factor, fn = s.bars.get(s.bars.size() - 1).factor;
        List<double[]> rows = new ArrayList<>();     // date, open, high, close, low, vol, amount
        String key = null;
        for (Bar b : s.bars) {
            double k = type.equals("hfq") ? b.factor / f0 : type.equals("qfq") ? b.factor / fn : 1;
            LocalDate d = LocalDate.parse(b.date, DateTimeFormatter.BASIC_ISO_DATE);
            String bk = period.equals("week") ? d.get(IsoFields.WEEK_BASED_YEAR) + "-" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                : period.equals("month") ? b.date.substring(0, 6) : b.date;
            double amount = b.vol * (b.open + b.high + b.low + b.close) / 4;
            double[] r = rows.isEmpty() || !bk.equals(key) ? null : rows.get(rows.size() - 1);
            if (r == null) {
                rows.add(new double[] {Double.parseDouble(b.date), b.open * k, b.high * k, b.close * k, b.low * k, b.vol, amount});
            } else {
                r[0] = Double.parseDouble(b.date);
                r[2] = Math.max(r[2], b.high * k);
                r[3] = b.close * k;
                r[4] = Math.min(r[4], b.low * k);
                r[5] += b.vol;
                r[6] += amount;
            }
            key = bk;
        }
        int offset = StubServer.num(p, "offset", 0), limit = StubServer.num(p, "limit", 200);
        int end = Math.max(0, rows.size() - offset);
        for (int i = Math.max(0, end - limit); i < end; i++) {
            double[] r = rows.get(i);
            JsonArray a = new JsonArray();
            a.add(String.valueOf((long) r[0]));
            a.add(i == 0 ? JsonNull.INSTANCE : new JsonPrimitive(round(rows.get(i - 1)[3], s.digits)));
            for (int c = 1; c <= 4; c++) {
                a.add(round(r[c], s.digits));
            }
            a.add((long) r[5]);
            a.add(Math.round(r[6]));
            a.add(s.shares == 0 ? JsonNull.INSTANCE : new JsonPrimitive(round(r[5] * 100 / s.shares, 2)));
            for (int m : new int[] {5, 10, 20}) {
                double sum = 0;
                for (int j = i - m + 1; j <= i && j >= 0; j++) {
                    sum += rows.get(j)[3];
                }
                a.add(i + 1 < m ? JsonNull.INSTANCE : new JsonPrimitive(round(sum / m, s.digits)));
            }
            list.add(a);
        }
        return o;
    }

    /** market.status: cn/hk/us trading state now, and the New York / Beijing clock. */
    JsonObject status() {
        JsonObject o = new JsonObject();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        o.addProperty("_ny", ZonedDateTime.now(ZoneId.of("America/New_York")).format(f));
        o.addProperty("_bj", ZonedDateTime.now(CN).format(f));
        o.add("cn", session(CN, 930, 1130, 1300, 1500));
        o.add("hk", session(ZoneId.of("Asia/Hong_Kong"), 930, 1200, 1300, 1600));
        o.add("us", session(ZoneId.of("America/New_York"), 930, 1600));
        return o;
    }

    private static JsonObject session(ZoneId zone, int... bounds) {
        ZonedDateTime t = ZonedDateTime.now(zone);
        int hm = t.getHour() * 100 + t.getMinute();
        String st = "closed", desc = "已收盘";
        if (t.getDayOfWeek().getValue() > 5) {
            desc = "休市";
        } else if (hm < bounds[0]) {
            st = "pre";
            desc = "未开盘";
        } else {
            for (int k = 0; k < bounds.length; k += 2) {
                if (hm >= bounds[k] && hm < bounds[k + 1]) {
                    st = "trading";
                    desc = "交易中";
                } else if (k + 2 < bounds.length && hm >= bounds[k + 1] && hm < bounds[k + 2]) {
                    st = "break";
                    desc = "午间休市";
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", st);
        o.addProperty("desc", desc);
        return o;
    }

    /** symbol.s: match by code (with or without market prefix), name or pinyin initials. */
    JsonArray search(String q) {
        JsonArray a = new JsonArray();
        String u = q.trim().toUpperCase(Locale.ROOT);
        for (Sym s : syms.values()) {
            String sym = s.symbol.toUpperCase(Locale.ROOT);
            if (!u.isEmpty() && a.size() < 20 && (sym.startsWith(u) || sym.substring(2).startsWith(u)
                    || s.name.toUpperCase(Locale.ROOT).contains(u) || s.py.startsWith(u))) {
                JsonObject o = new JsonObject();
                o.addProperty("symbol", s.symbol);
                o.addProperty("name", s.name);
                o.addProperty("type", s.type);
                o.addProperty("tpl", s.tpl);
                a.add(o);
            }
        }
        return a;
    }

    /**
     * rank: {"list":[{symbol,name,tpl,last,change,diff,vol}]} of one type (or a block's members) by
     * change; with "market" (cn, hk or us, as in market.status) only that market's.
     */
    JsonObject rank(JsonObject p) {
        String type = StubServer.str(p, "type", "stock");
        Sym block = syms.get(StubServer.str(p, "block", ""));
        String market = StubServer.str(p, "market", "");
        List<Sym> hits = new ArrayList<>();
        for (Sym s : syms.values()) {
            if ((block != null ? block.members.contains(s.symbol) : s.type.equals(type))
                    && (market.isEmpty() || market.equals(marketOf(s)))) {
                hits.add(s);
            }
        }
        Comparator<Sym> c = Comparator.comparingDouble(s -> value(s, s.bars.size() - 1, "change").getAsDouble());
        hits.sort(StubServer.str(p, "order", "desc").equals("asc") ? c : c.reversed());
        JsonArray list = new JsonArray();
        for (Sym s : hits.subList(0, Math.min(hits.size(), StubServer.num(p, "limit", 20)))) {
            JsonObject o = new JsonObject();
            int i = s.bars.size() - 1;
            for (String n : new String[] {"symbol", "name", "tpl", "last", "change", "diff", "vol"}) {
                o.add(n, value(s, i, n));
            }
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    /** The market of an instrument, from its tpl: STK_CN_A is cn, STK_HK_hk hk, STK_US_nq us. */
    private static String marketOf(Sym s) {
        String[] t = s.tpl.split("_");
        return t.length > 1 ? t[1].toLowerCase(Locale.ROOT) : "";
    }
}
