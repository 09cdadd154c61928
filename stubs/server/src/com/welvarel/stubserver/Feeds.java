/*
 * Loads five JSON feed files once, sorts each list newest first, and answers paged, filtered feed
 * queries from those lists, filling in quote values from MarketData. It also renders a news item
 * as a small HTML page or a one-page PDF.
 */
package com.welvarel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the app's backend, written from the app's callers: the feeds. News (news.json),
 * telegraph (cls.json), message center (mc.json), investor Q&A (irm.json) and block events
 * (flash.json), filtered and paged per request, with quotes filled in from {@link MarketData};
 * also the PDF and HTML pages the news items point at.
 */
final class Feeds {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final MarketData market;
    private final List<JsonObject> news, cls, mc, irm, flash;
    private final JsonArray hot;
    String base = "/";

    Feeds(Path dir, MarketData market) throws IOException {
        this.market = market;
        news = newestFirst(read(dir, "news.json").getAsJsonArray(), "ptime");
        cls = newestFirst(read(dir, "cls.json").getAsJsonArray(), "ptime");
        mc = newestFirst(read(dir, "mc.json").getAsJsonArray(), "ptime");
        JsonObject q = read(dir, "irm.json").getAsJsonObject();
        hot = q.getAsJsonArray("hot");
        irm = newestFirst(q.getAsJsonArray("list"), "id");
        flash = newestFirst(read(dir, "flash.json").getAsJsonArray(), "date");
    }

    private static JsonElement read(Path dir, String file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8));
    }

    private static List<JsonObject> newestFirst(JsonArray a, String key) {
        List<JsonObject> l = new ArrayList<>();
        a.forEach(e -> l.add(e.getAsJsonObject()));
        l.sort(Comparator.comparing((JsonObject o) -> o.get(key).getAsString(),
            Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder())).reversed());
        return l;
    }

    /** "yyyy-MM-dd HH:mm[:ss]" Beijing time as epoch seconds. */
    static long sec(String t) {
        return LocalDateTime.parse(t.length() == 16 ? t + ":00" : t, TIME).atZone(MarketData.CN).toEpochSecond();
    }

    private static <T> List<T> page(List<T> l, int offset, int limit) {
        return l.subList(Math.min(l.size(), Math.max(0, offset)), Math.min(l.size(), Math.max(0, offset) + limit));
    }

    private MarketData.Sym sym(String symbol) {
        return market.syms.get(symbol);
    }

    private JsonObject news(String id) {
        for (JsonObject n : news) {
            if (n.get("id").getAsString().equals(id)) {
                return n;
            }
        }
        return null;
    }

    private String url(JsonObject n) {
        String id = n.get("id").getAsString();
        return base + (n.has("pdf") ? "pdf/" + id + ".pdf" : "news/" + id + ".html");
    }

    private JsonObject newsItem(JsonObject n) {
        JsonObject o = new JsonObject();
        o.addProperty("hashid", n.get("id").getAsString());
        for (String k : new String[] {"source", "type", "title", "summary"}) {
            o.add(k, n.get(k));
        }
        o.addProperty("url", url(n));
        o.addProperty("ptime", sec(n.get("ptime").getAsString()));
        o.add("symbols", n.get("symbols"));
        JsonArray quotes = new JsonArray();
        for (JsonElement e : n.getAsJsonArray("symbols")) {
            MarketData.Sym s = sym(e.getAsString());
            if (s != null) {
                quotes.add(market.quoteArray(s, s.bars.size() - 1, "symbol,name,tpl,last,change,status"));
            }
        }
        o.add("quotes", quotes);
        return o;
    }

    /** News about any of symbols (all news when null) of one type ("" = all), newest first. */
    JsonArray news(Collection<String> symbols, String type, int offset, int limit) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject n : news) {
            boolean about = symbols == null;
            for (JsonElement e : n.getAsJsonArray("symbols")) {
                about |= symbols != null && symbols.contains(e.getAsString());
            }
            if (about && (type.isEmpty() || type.equalsIgnoreCase(n.get("type").getAsString()))) {
                hits.add(n);
            }
        }
        JsonArray a = new JsonArray();
        page(hits, offset, limit).forEach(n -> a.add(newsItem(n)));
        return a;
    }

    /** news.cnidx: {"list":[{src, ptime, title, url}]} of the news about CN indices. */
    JsonObject indexNews(int offset, int limit) {
        List<String> idx = new ArrayList<>();
        market.syms.values().stream().filter(s -> s.type.equals("index")).forEach(s -> idx.add(s.symbol));
        JsonArray list = new JsonArray();
        for (JsonElement e : news(idx, "", offset, limit)) {
            JsonObject n = e.getAsJsonObject(), o = new JsonObject();
            o.add("src", n.get("source"));
            o.add("ptime", n.get("ptime"));
            o.add("title", n.get("title"));
            o.add("url", n.get("url"));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    /** cailianshe.telegraph: {"list":[{id, ptime, content, recommended, url}], "mtime"}. */
    JsonObject telegraph(int offset, int limit) {
        JsonArray list = new JsonArray();
        for (JsonObject c : page(cls, offset, limit)) {
            JsonObject o = c.deepCopy();
            o.addProperty("url", "");
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        o.addProperty("mtime", System.currentTimeMillis());
        return o;
    }

    /** mc: messages of one publisher ("" = all), newest first, after the message with id last. */
    JsonArray messages(String pub, String last) {
        List<JsonObject> hits = new ArrayList<>();
        boolean after = last.isEmpty();
        for (JsonObject m : mc) {
            if (after && (pub.isEmpty() || pub.equals(m.get("publisher").getAsString()))) {
                hits.add(m);
            }
            after |= m.get("id").getAsString().equals(last);
        }
        JsonArray a = new JsonArray();
        for (JsonObject m : page(hits, 0, 20)) {
            JsonObject o = new JsonObject(), meta = new JsonObject();
            for (String k : new String[] {"id", "source", "publisher"}) {
                o.add(k, m.get(k));
            }
            meta.add("tpl", m.get("tpl"));
            meta.add("icon", m.get("icon"));
            meta.addProperty("ptime", sec(m.get("ptime").getAsString()));
            if (m.get("body").isJsonArray()) {
                JsonArray body = new JsonArray();
                for (JsonElement e : m.getAsJsonArray("body")) {
                    JsonObject b = e.getAsJsonObject().deepCopy(), q = new JsonObject();
                    MarketData.Sym s = sym(b.get("symbol").getAsString());
                    q.add("netin", b.remove("netin"));
                    for (String k : new String[] {"name", "last", "change", "tpl"}) {
                        q.add(k, market.value(s, s.bars.size() - 1, k));
                    }
                    b.add("quotes", q);
                    body.add(b);
                }
                meta.add("body", body);
            } else {
                meta.add("body", m.get("body"));
            }
            o.add("meta", meta);
            a.add(o);
        }
        return a;
    }

    JsonArray hotKeywords() {
        return hot.deepCopy();
    }

    /** The words of words that an investor Q&A item matches (by symbol, code, name, question or answer). */
    private List<String> hits(JsonObject item, Collection<String> words) {
        List<String> h = new ArrayList<>();
        MarketData.Sym s = sym(item.get("symbol").getAsString());
        for (String w : words) {
            String lw = w.toLowerCase(Locale.ROOT);
            if (!w.isEmpty() && (s.symbol.equalsIgnoreCase(w) || s.symbol.substring(2).equalsIgnoreCase(w)
                    || s.name.contains(w) || item.get("q").getAsString().toLowerCase(Locale.ROOT).contains(lw)
                    || item.get("a").getAsString().toLowerCase(Locale.ROOT).contains(lw))) {
                h.add(w);
            }
        }
        return h;
    }

    /** Investor Q&A matching any of words (all when null), newest first, ids below last; hits in q/a wrapped in em. */
    JsonObject irm(Collection<String> words, String last) {
        JsonArray list = new JsonArray();
        for (JsonObject item : irm) {
            long id = item.get("id").getAsLong();
            List<String> h = words == null ? new ArrayList<>() : hits(item, words);
            if ((words == null || !h.isEmpty()) && (last.isEmpty() || id < Long.parseLong(last)) && list.size() < 20) {
                JsonObject o = item.deepCopy();
                MarketData.Sym s = sym(item.get("symbol").getAsString());
                o.addProperty("name", s.name);
                o.addProperty("tpl", s.tpl);
                for (String w : h) {
                    for (String k : new String[] {"q", "a"}) {
                        o.addProperty(k, o.get(k).getAsString().replace(w, "<em>" + w + "</em>"));
                    }
                }
                list.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    /** How many Q&A items newer than id match any of words. */
    int irmCount(Collection<String> words, long after) {
        return (int) irm.stream().filter(i -> i.get("id").getAsLong() > after && !hits(i, words).isEmpty()).count();
    }

    long irmNewest() {
        return irm.isEmpty() ? 0 : irm.get(0).get("id").getAsLong();
    }

    private JsonArray prices(MarketData.Sym s, int i) {
        JsonArray a = new JsonArray();
        for (double[] row : market.minutes(s, i)) {
            a.add(row[1]);
        }
        return a;
    }

    /** flash.list: {"baseMline":[index minutes], "list":[block events with their top member stocks]}. */
    JsonObject blocks(int offset, int limit) {
        MarketData.Sym index = sym("sh000001");
        JsonObject o = new JsonObject();
        o.add("baseMline", prices(index, index.bars.size() - 1));
        JsonArray list = new JsonArray();
        for (JsonObject f : page(flash, offset, limit)) {
            JsonObject e = f.deepCopy();
            MarketData.Sym b = sym(e.remove("block").getAsString());
            String date = e.get("date").getAsString().replace("-", "");
            int i = b.bars.size() - 1;
            while (i > 0 && b.bars.get(i).date.compareTo(date) > 0) {
                i--;
            }
            final int day = i;
            e.addProperty("blockSymbol", b.symbol);
            e.addProperty("blockName", b.name);
            e.add("blockChange", market.value(b, day, "change"));
            List<MarketData.Sym> top = new ArrayList<>();
            b.members.forEach(m -> top.add(sym(m)));
            top.sort(Comparator.comparingDouble((MarketData.Sym s) -> -market.value(s, day, "change").getAsDouble()));
            JsonArray tops = new JsonArray();
            for (MarketData.Sym s : page(top, 0, 3)) {
                JsonObject t = new JsonObject();
                t.addProperty("symbol", s.symbol);
                t.addProperty("name", s.name);
                t.addProperty("template", s.tpl);
                t.add("last", market.value(s, day, "last"));
                t.add("change", market.value(s, day, "change"));
                t.add("mline", prices(s, day));
                tops.add(t);
            }
            e.add("topSymbols", tops);
            list.add(e);
        }
        o.add("list", list);
        return o;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The HTML page of a news item without a PDF, or null. */
    byte[] html(String id) {
        JsonObject n = news(id);
        if (n == null) {
            return null;
        }
        String t = esc(n.get("title").getAsString());
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h3>" + t
            + "</h3><p>" + esc(n.get("source").getAsString()) + " " + n.get("ptime").getAsString() + "</p><p>"
            + esc(n.get("summary").getAsString()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF for a news item that has one, or null. */
    byte[] pdf(String id) {
        JsonObject n = news(id);
        if (n == null || !n.has("pdf")) {
            return null;
        }
        String text = "BT /F1 20 Tf 72 760 Td (" + n.get("type").getAsString() + " " + id + " "
            + n.get("symbols").getAsJsonArray().get(0).getAsString() + " " + n.get("ptime").getAsString() + ") Tj ET";
        String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] at = new int[obj.length];
        for (int i = 0; i < obj.length; i++) {
            at[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int a : at) {
            b.append(String.format("%010d 00000 n \n", a));
        }
        b.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
