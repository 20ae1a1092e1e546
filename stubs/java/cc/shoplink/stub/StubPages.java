/*
 * STAND-IN, NOT THE REAL SERVER: pages and images of the stand-in for the shop's app server
 * (StubServer): the shop's web pages the app's web view opens, the popup pages, the app server's
 * pages (lists, feedback form, banner points), the shop's login form, and a plain one-colour PNG
 * for every image URL of the shop data.
 */
package cc.shoplink.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class StubPages {

    private StubPages() {
    }

    /** The shop's product with this code, null if the shop has none. */
    static JSONObject product(JSONObject shop, String code) throws JSONException {
        JSONArray products = shop.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("code").equals(code)) return products.getJSONObject(i);
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * /shop/ lists the products; /shop/product/CODE shows one and sets window.shopProduct, which
     * the shop's inject script reports to the app; any other /shop/ path is a page named by it.
     */
    static String shopPage(JSONObject shop, String path) throws JSONException {
        if (path.startsWith("/shop/product/")) {
            JSONObject product = product(shop, path.substring("/shop/product/".length()));
            if (product != null) {
                JSONObject item = new JSONObject().put("code", product.getString("code")).put("title", product.getString("title"))
                        .put("thum", product.getString("img")).put("link", product.getString("link"));
                return html(product.getString("title"), "<img src=\"" + escape(product.getString("img")) + "\" width=\"120\">"
                        + "<p>" + escape(product.getString("price")) + "</p>"
                        + "<script>window.shopProduct=" + item.toString().replace("</", "<\\/") + ";</script>");
            }
        }
        if (path.equals("/shop") || path.equals("/shop/")) {
            StringBuilder list = new StringBuilder("<ul>");
            JSONArray products = shop.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                list.append("<li><a href=\"").append(escape(product.getString("link"))).append("\">")
                        .append(escape(product.getString("title"))).append("</a> ").append(escape(product.getString("price"))).append("</li>");
            }
            return html("Shop", list.append("</ul>").toString());
        }
        return html(path.substring("/shop/".length()), "<p><a href=\"/shop/\">Shop</a></p>");
    }

    /** The popup page (app_popup.php, app_finish_popup.php): each popup's image linking to its URL. */
    static String popupPage(List<JSONObject> popups) throws JSONException {
        StringBuilder body = new StringBuilder();
        for (JSONObject popup : popups) {
            body.append("<p><a href=\"").append(escape(popup.getString("url"))).append("\"><img src=\"")
                    .append(escape(popup.getString("img"))).append("\" width=\"100%\"><br>")
                    .append(escape(popup.optString("title"))).append("</a></p>");
        }
        return html(popups.isEmpty() ? "No popups" : "Popups", body.toString());
    }

    /** A page of the app server: its title and a list of items, each its text and maybe a link. */
    static String listPage(String title, List<String[]> items) {
        StringBuilder list = new StringBuilder("<ul>");
        for (String[] item : items) {
            list.append("<li>").append(item.length > 1 ? "<a href=\"" + escape(item[1]) + "\">" + escape(item[0]) + "</a>" : escape(item[0])).append("</li>");
        }
        return html(title, items.isEmpty() ? "<p>None</p>" : list.append("</ul>").toString());
    }

    /** The shop's member login page: the login_param fields ("|" between them) posted to login_exe. */
    static String loginPage(JSONObject login) throws JSONException {
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"" + escape(login.getString("login_exe")) + "\">");
        for (String name : login.getString("login_param").split("\\|")) {
            form.append("<p>").append(escape(name)).append(" <input name=\"").append(escape(name)).append("\"></p>");
        }
        return html("Login", form.append("<p><button>Log in</button></p></form>").toString());
    }

    /** The feedback form for a push message, posted back to app_feedback.php. */
    static String feedbackPage(String pidx, String msg) {
        return html("Feedback", "<p>" + escape(msg) + "</p><form method=\"post\" action=\"app_feedback.php?pidx=" + escape(pidx) + "\">"
                + "<textarea name=\"feedback\"></textarea><p><button>Send</button></p></form>");
    }

    /** A 24x24 PNG of one colour, taken from the path so that different images look different. */
    static byte[] png(String path) throws IOException {
        int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        int size = 24;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            int row = y * (1 + size * 3);
            for (int x = 0; x < size; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) packed.write(buf, 0, deflater.deflate(buf));
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
