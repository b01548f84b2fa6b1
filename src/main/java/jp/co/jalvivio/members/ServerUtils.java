/*
 * Builds signed GET URLs for the point-service API, and adds helpers for MD5 hex digests, XML tag
 * lookup and two direct HTTP calls. Each URL builder starts a query with fixed tenantCd and shopCd
 * values and adds the caller's fields. It runs md5 over those name=value pairs followed by a key
 * string and appends the digest as the signing parameter. The builders only return the URL;
 * sending it is left to the caller. The signed text and the query list the same parameters in the
 * same order, but the signed text uses raw values, while some query values are first
 * percent-encoded in Windows-31J, the charset md5 hashes as MS932. Nothing here holds state, so
 * the methods can be called in any order.
 */
package jp.co.jalvivio.members;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper functions to hit the server API.
 */
public class ServerUtils {

    /**
     * Post device to server api.
     */
    private static void post(String uri, String regId) throws IOException {
        URL url;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            // A malformed address is rethrown as an unchecked IllegalArgumentException, so the
            // declared IOException covers only network and status failures.
            throw new IllegalArgumentException("invalid url: " + uri);
        }
        // The body is the single form field regId, with the value inserted as given and not
        // URL-encoded; for a regId of abc the body is regId=abc.
        String body = "regId" + '=' + regId;
        Log.v("TEST", "Posting '" + body + "' to " + url);
        // getBytes() uses the platform default charset, which on Android is UTF-8, matching the
        // charset named in the Content-Type header.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length streaming declares a Content-Length equal to the byte count, so exactly
            // bytes.length bytes must be written before the response is read.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes, raises
            // an IOException that carries the code.
            if (status != 200) {
              throw new IOException(
                      "Post failed with error code " + status
              );
            }
        } finally {
            // Disconnect runs on success and on failure alike; conn is still null here only if
            // openConnection threw.
            if (conn != null) { conn.disconnect(); }
        }
    }
    /**
     * @brief getAppId APIのURLを作成。
     *
     * @return getAppId APIのURL
     */
    public static String getAppId(String deviceId) {
        // The signature covers the raw deviceId while the query carries its encoded form: for a
        // deviceId of ab c the signed text holds ab c, but URLEncoder yields ab+c and the replace
        // turns it into ab%20c in the URL.
        String sign = md5(
                "tenantCd=7010"
                        + "&shopCd=9999"  + "&customAttribute100=" + deviceId
                        + "YOUR_SIGNING_KEY");

        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append("tenantCd=7010");
        urlStringBuilder.append("&shopCd=" + "9999");
        try {
            urlStringBuilder.append("&customAttribute100=" + URLEncoder
                    .encode(deviceId, "Windows-31J").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            // On an unsupported charset the stack trace is printed and the builder continues
            // without the customAttribute100 pair.
            e.printStackTrace();
        }
        urlStringBuilder.append("&signing=" + sign);
        Log.d("GetAppID query", urlStringBuilder.toString());
        return "https://api.point-service.jp/cpapi/getAppID" + "?" + urlStringBuilder.toString();
    }

    /**
     * @brief insMember APIのURLを作成。

     * @return insMember APIのURL
     */
    public static String insMember(String memberId, String pw, String deviceId) {
        // The signed pairs follow the query order exactly, with password and deviceId unencoded;
        // any change to the fields or their order has to be made in both places.
        String sign = md5(
                "tenantCd=7010"
                        + "&password=" + pw
                        + "&customAttribute100=" + deviceId
                        + "&shopCd=9999"
                        +  "&netShopMemberId=" + memberId
                        + "YOUR_SIGNING_KEY");

        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append("tenantCd=7010");
        try {
            urlStringBuilder.append("&password=" + URLEncoder
                    .encode(pw, "Windows-31J").replace("+", "%20"));
            urlStringBuilder.append("&customAttribute100=" + URLEncoder
                    .encode(deviceId, "Windows-31J").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        urlStringBuilder.append("&shopCd=" + "9999");
        // memberId is appended as given, without the encoding applied to password and deviceId.
        urlStringBuilder.append("&netShopMemberId=" + memberId);

        urlStringBuilder.append("&signing=" + sign);
        // The log masks the password value up to the next &; for
        // &password=abc&customAttribute100=x it writes &password=***&customAttribute100=x.
        Log.d("insMember query", urlStringBuilder.toString().replaceAll("&password=[^&]*", "&password=***"));
        return "https://api.point-service.jp/cpapi/insMember" + "?" + urlStringBuilder.toString();
    }

    /**
     * @brief updMember APIのURLを作成。
     *
     * @return updMember APIのURL
     */
    public static String updMember(String netShopMemberId, String customAttribute98) {
        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append("tenantCd=7010");
        urlStringBuilder.append("&shopCd=" + "9999");
        urlStringBuilder.append("&netShopMemberId=" + netShopMemberId);
        urlStringBuilder.append("&customAttribute98=" + customAttribute98);
        // Here the signature is taken over the query exactly as built, so the signed and sent
        // values match by construction; neither parameter is encoded.
        String sign = ServerUtils.md5(
                urlStringBuilder.toString() + "YOUR_SIGNING_KEY");

        urlStringBuilder.append("&signing=" + sign);
        Log.d("updMember query", urlStringBuilder.toString());
        return "https://api.point-service.jp/cpapi/updMember" + "?" + urlStringBuilder.toString();
    }

    /**
     * Fetches an attribute number from a members endpoint with a fixed token, an empty brandId and
     * deviceTokenId 1, then reads attributeNo from the JSON body. A status below 400 yields
     * attributeNo, or null if it is absent or JSON null; a status of 400 or more falls through to
     * null. Any exception, JSON parsing included, becomes a RuntimeException whose cause is
     * dropped.
     */
    private static String getBrandAppDeviceTokenCustomAttributeNo() {
        try {
            String url = "https://members-app.example/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo" + "?t=%s&brandId=%s&deviceTokenId=%s";
            url = String.format(url, "YOUR_API_TOKEN", "", "1");
            HttpGet httpget = new HttpGet();
            httpget.setURI(new URI(url));
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpget);
            int status = response.getStatusLine().getStatusCode();
            if (status < 400) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The whole body is buffered and then decoded with the default charset before
                // parsing.
                response.getEntity().writeTo(os);
                JSONObject json = new JSONObject(os.toString());

                if (!json.isNull("attributeNo")) {
                    return json.getString("attributeNo");
                }
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException("attributeNo download error");
        }

        return null;
    }

    /**
     * @brief 会員退会URLを作成。
     *
     * @return delMember APIのURL
     */
    public static String withdrawMembership(String netShopMemberId, int leavingReasonId, String leavingRemarks) {
        StringBuilder urlStringBuilder = new StringBuilder();
        // leaveRemarks enters the signature raw but goes into the query encoded without the + to
        // %20 replacement, so a space is sent as +. A null remark is signed as the text null and,
        // through String.valueOf, is also sent as null.
        String sign = ServerUtils.md5(
                "tenantCd=7010"
                        + "&shopCd=" + "9999"
                        + "&netShopMemberId=" + netShopMemberId
                        + "&delMember=1"
                        + "&leaveReasonId=" + Uri.encode(String.valueOf(leavingReasonId))
                        + "&leaveRemarks=" + leavingRemarks
                        + "YOUR_SIGNING_KEY");

        urlStringBuilder.append("tenantCd=7010");
        urlStringBuilder.append("&shopCd=" + "9999");
        
        urlStringBuilder.append("&netShopMemberId=" + netShopMemberId);
        urlStringBuilder.append("&delMember=" + "1");
        // Uri.encode leaves the digits of the reason id unchanged, so reason 3 appears as 3 in
        // both the signature and the query.
        urlStringBuilder.append("&leaveReasonId=" + Uri.encode(String.valueOf(leavingReasonId)));
        try {
            urlStringBuilder.append("&leaveRemarks=" + URLEncoder
                    .encode(String.valueOf(leavingRemarks), "Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        urlStringBuilder.append("&signing=" + sign);
        Log.d("updMember query", urlStringBuilder.toString());
        return "https://api.point-service.jp/cpapi/delMember" + "?" + urlStringBuilder.toString();
    }

    /**
     * @brief ポイント来店ポイント（購入ポイント付与）連携URLを作成。
     *
     * @param memberId
     * @return getGrantPointByDetail APIのURL
     */
    public static String getGrantPointByDetailUrl(String memberId, String salesItemCode) {
        StringBuilder urlStringBuilder = new StringBuilder();
        // Every amount and price is fixed at zero, with one detail line of quantity 1, so only
        // memberId and the item code vary; neither is encoded.
        String sign = ServerUtils.md5(
                "tenantCd=7010"
                        + "&shopCd=" + "9999"
                        + "&memberId=" + memberId
                        + "&amountTotalInTax=" + 0
                        + "&amountTotalNoTax=" + 0
                        + "&detailNum=" + 1
                        + "&ItemCd1=" + salesItemCode
                        + "&unitPrice1=" + 0
                        + "&salesUnitPrice1=" + 0
                        + "&salesNum1=" + 1
                        + "&tax1=" + 0
                        + "YOUR_SIGNING_KEY");

        urlStringBuilder.append("tenantCd=7010");
        urlStringBuilder.append("&shopCd=" + "9999");
        urlStringBuilder.append("&memberId=" + memberId);
        urlStringBuilder.append("&amountTotalInTax=" + 0);
        urlStringBuilder.append("&amountTotalNoTax=" + 0);
        urlStringBuilder.append("&detailNum=" + 1);
        urlStringBuilder.append("&ItemCd1=" + salesItemCode);
        urlStringBuilder.append("&unitPrice1=" + 0);
        urlStringBuilder.append("&salesUnitPrice1=" + 0);
        urlStringBuilder.append("&salesNum1=" + 1);
        urlStringBuilder.append("&tax1=" + 0);

        urlStringBuilder.append("&signing=" + sign);
        Log.d("来店ポイント（購入ポイント付与） updMember query", urlStringBuilder.toString());
        return "https://api.point-service.jp/cpapi/getGrantPointByDetail" + "?" + urlStringBuilder.toString();
    }

    /**
     * @brief 伝票番号取得連携URLを作成。
     *
     * @return 伝票番号APIのURL
     */
    public static String getSlipNoUrl() {
        StringBuilder urlStringBuilder = new StringBuilder();
        // Only the fixed tenant and shop pairs are signed, so every call returns the same URL.
        String sign = ServerUtils.md5(
                "tenantCd=7010"
                        + "&shopCd=" + "9999"
                        + "YOUR_SIGNING_KEY");

        urlStringBuilder.append("tenantCd=7010");
        urlStringBuilder.append("&shopCd=" + "9999");

        urlStringBuilder.append("&signing=" + sign);
        Log.d("伝票番号取得 getSlipNo query", urlStringBuilder.toString());
        return "https://api.point-service.jp/cpapi/getSlipNo" + "?" + urlStringBuilder.toString();
    }

    /**
     * @brief ポイント来店ポイント（購入ポイント付与）連携URLを作成。
     *
     * @param memberId
     * @return updPurchasePointByDetail APIのURL
     */
    public static String updPurchasePointByDetailUrl(String memberId, String slipDate, String posNo, String pointId,
                                                     String baseGrantPoint, String specialGrantPoint,
                                                     String salesItemCode, String salesItemName, String slipNo) {
        StringBuilder urlStringBuilder = new StringBuilder();
        // All values are taken as strings and placed verbatim in the signature; salesItemCode
        // fills both ItemCd1 and JanCd1.
        String sign = ServerUtils.md5(
                "tenantCd=7010"
                        + "&shopCd=" + "9999"
                        + "&memberId=" + memberId
                        + "&slipDate=" + slipDate
                        + "&posNo=" + posNo
                        + "&slipNo=" + slipNo
                        + "&pointId=" + pointId // ポイントID=ポイント来店ポイント
                        + "&baseGrantPoint=" + baseGrantPoint // 基本付与ポイント
                        + "&specialGrantPoint=" + specialGrantPoint // 特別付与ポイント
                        + "&detailNum=" + 1
                        + "&ItemCd1=" + salesItemCode
                        + "&JanCd1=" + salesItemCode
                        + "&ItemName1=" + salesItemName
                        + "&unitPrice1=" + 0 // ※商品
                        + "&salesUnitPrice1=" + 0 // 売り単価
                        + "&salesNum1=" + 1 // 数量
                        + "&tax1=" + 0 // ※商品ごとの消費税
                        + "YOUR_SIGNING_KEY");

        urlStringBuilder.append("tenantCd=7010");
        urlStringBuilder.append("&shopCd=" + "9999");
        urlStringBuilder.append("&memberId=" + memberId);
        urlStringBuilder.append("&slipDate=" + slipDate);
        urlStringBuilder.append("&posNo=" + posNo);
        urlStringBuilder.append("&slipNo=" + slipNo);
        urlStringBuilder.append("&pointId=" + pointId); // ポイントID=ポイント来店ポイント
        urlStringBuilder.append("&baseGrantPoint=" + baseGrantPoint); // 基本付与ポイント
        urlStringBuilder.append("&specialGrantPoint=" + specialGrantPoint); // 特別付与ポイント
        urlStringBuilder.append("&detailNum=" + 1);
        urlStringBuilder.append("&ItemCd1=" + salesItemCode);
        urlStringBuilder.append("&JanCd1=" + salesItemCode);
        try {
            // Only the item name is percent-encoded, in Windows-31J without turning + into %20; a
            // null name becomes the text null in both the signature and the query.
            urlStringBuilder.append("&ItemName1=" + URLEncoder.encode(String.valueOf(salesItemName), "Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        urlStringBuilder.append("&unitPrice1=" + 0); // ※商品
        urlStringBuilder.append("&salesUnitPrice1=" + 0); // 売り単価
        urlStringBuilder.append("&salesNum1=" + 1); // 数量
        urlStringBuilder.append("&tax1=" + 0); // ※商品ごとの消費税

        urlStringBuilder.append("&signing=" + sign);
        Log.d("来店ポイント（購入ポイント付与） updMember query", urlStringBuilder.toString());
        return "https://api.point-service.jp/cpapi/updPurchasePointByDetail" + "?" + urlStringBuilder.toString();
    }

    /**
     * @brief 付与ポイント確定。
     *
     * @param memberId
     * @return fixGrantPoint APIのURL
     */
    public static String fixGrantPointUrl(String memberId, String slipNo) {
        StringBuilder urlStringBuilder = new StringBuilder();
        // userCd is sent with an empty value and signed as an empty pair as well, which keeps the
        // two in step.
        String sign = ServerUtils.md5(
                "tenantCd=7010"
                        + "&shopCd=" + "9999"
                        + "&memberId=" + memberId
                        + "&slipNo=" + slipNo // 例 0000021
                        + "&userCd=" // 例 USER002
                        + "YOUR_SIGNING_KEY");

        urlStringBuilder.append("tenantCd=7010");
        urlStringBuilder.append("&shopCd=" + "9999");
        urlStringBuilder.append("&memberId=" + memberId);
        urlStringBuilder.append("&slipNo=" + slipNo);
        urlStringBuilder.append("&userCd=");

        urlStringBuilder.append("&signing=" + sign);
        Log.d("付与ポイント確定 fixGrantPoint query", urlStringBuilder.toString());
        return "https://api.point-service.jp/cpapi/fixGrantPoint" + "?" + urlStringBuilder.toString();
    }

    /**
     * @brief 文字列のMD5ハッシュ取得。
     *
     * @param str ハッシュ対象の文字列
     * @return 16進文字列のハッシュ値（取得できない場合は空文字）
     */
    public static String md5(String str) {
        try {
            // MessageDigestクラスのgetInstanceメソッドでアルゴリズムmd5のインスタンス取得
            MessageDigest md = MessageDigest.getInstance("MD5");

            // バイト型配列の生成(update)、ダイジェスト算出(digest)
            try {
                // Hashes the MS932 bytes, matching the Windows-31J encoding used by the URL
                // builders; a null str throws NullPointerException here, and it is not caught.
                md.update(str.getBytes("MS932"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] hash = md.digest();

            // バイトの配列を文字列に変換。
            StringBuilder strBuilder = new StringBuilder();
            for (byte h : hash) {
                // Masking with 0xFF maps the signed byte to 0 through 255 before hex conversion;
                // without it a byte of -1 would print as ffffffff instead of ff.
                String ch = (Integer.toHexString(h & 0xFF));
                // Pads single-digit values so each byte gives two characters: byte 0x0a becomes a,
                // then 0a, keeping the 16-byte digest at 32 characters.
                while (ch.length() < 2) {
                    ch = "0" + ch;
                }
                strBuilder.append(ch);
            }
            return strBuilder.toString();

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the text of the first element named tag in xmlData, checking start tags in document
     * order, or an empty string when there is no such element or parsing fails. nextText succeeds
     * only when the element holds text alone; an element with child elements throws, and the catch
     * turns that into the empty result. A setInput failure is only logged, and any error in the
     * scan after it is caught the same way.
     */
    public static String searchXmlTag(String xmlData, String tag) {
        Log.d("parseXml", "Start");

        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(xmlData));
        } catch (XmlPullParserException e) {
            Log.d("parseXml", "Error");
        }
        String value = "";
        try {
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String tagName = xmlPullParser.getName();
                        if (tag.equals(tagName)) {
                            value = xmlPullParser.nextText();
                            Log.d("parseXml", value);
                            return value;
                        }
                    }
                }
                event = xmlPullParser.next();
            }
        } catch (Exception e) {
            Log.d("parseXml", "Error");
        }
        return value;
    }

}
