/*
 * Tests three conversions: a flat device record becomes nested compat JSON under taobao.decodewua;
 * a base64 query string becomes signed UA or RDS JSON; and a zlib-compressed, base64,
 * little-endian binary trace becomes a ua action list. The binary input is built in a fixed order:
 * uaHeader starts a buffer, uaBody appends each event with the test writing that event's extra
 * data right after it, and uaBinary compresses and encodes the bytes written so far.
 */
package com.taobao.wsg.uatraceutil;

import static com.taobao.TestSupport.*;
import static org.junit.Assert.*;

import com.taobao.wsgfstjson.JSON;
import com.taobao.wsgfstjson.JSONObject;
import com.taobao.wsgsvr.UATraceWithCfg;
import com.taobao.wsgsvr.WsgException.ErrorCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/* UA traces turned into JSON */
public class UATraceTest {

	@Test
	public void compatJson() throws Exception {
		// String values "true" and "false" in the input are expected back as the ints 1 and 0, and
		// native.env fields land in decodewua.env.
		String json = "{\"secdata\":\"s1\",\"ins\":\"true\",\"mac\":\"m1\",\"root\":\"true\",\"board\":\"b1\","
				+ "\"native\":{\"env\":{\"em\":\"false\",\"root\":\"true\"}},\"ua\":{\"agent\":\"a1\"}}";
		JSONObject taobao = JSON.parseObject(new UATraceWithCfg(config()).uaGetCompatJson(json)).getJSONObject("taobao");
		JSONObject firm = taobao.getJSONObject("decodewua").getJSONObject("firm");
		JSONObject env = taobao.getJSONObject("decodewua").getJSONObject("env");

		assertEquals(1, firm.getIntValue("stgyinss"));
		assertEquals("m1", firm.getString("macaddress"));
		assertEquals("b1", firm.getString("board"));
		// The top-level root is not copied into firm; only native.env.root shows up, as
		// env.stgyroot.
		assertFalse(firm.containsKey("stgyroot"));
		assertEquals(0, env.getIntValue("stgysimulator"));
		assertEquals(1, env.getIntValue("stgyroot"));
		assertEquals("a1", taobao.getJSONObject("ua").getString("agent"));
		assertEquals("s1", JsonTransform.getSecdataValue(json));
		// A record without a top-level secdata gives null rather than an error.
		assertNull(JsonTransform.getSecdataValue("{\"ins\":\"true\"}"));
	}

	@Test
	public void wuaToUAJsonAndCompatRDSJson() throws Exception {
		UATraceWithCfg uaTrace = new UATraceWithCfg(config());
		// The decoded query is "a=1&b=x=y"; each pair is split at its first '=' only, so b keeps
		// "x=y".
		JSONObject ua = JSON.parseObject(uaTrace.uaWuaToUAJson(base64(utf8("a=1&b=x=y")), "appKey"));
		// Keys keep their input order, and sign is appended last.
		assertEquals(Arrays.asList("a", "b", "sign"), Arrays.asList(ua.keySet().toArray()));
		assertEquals("x=y", ua.getString("b"));
		// The sign is hex HMAC-SHA256, keyed with the app key, over the decoded query exactly as
		// sent.
		assertEquals(hmacHex("HmacSHA256", "appKey", "a=1&b=x=y"), ua.getString("sign"));

		JSONObject rds = JSON.parseObject(uaTrace.uaCompatRDSJson("encWua", "a=1", "appKey", "123"));
		assertEquals("encWua", rds.getString("wua"));
		assertEquals("123", rds.getString("t"));
		// For RDS, wua and t are appended to the base string in that order before signing.
		assertEquals(hmacHex("HmacSHA256", "appKey", "a=1&wua=encWua&t=123"), rds.getString("sign"));
	}

	@Test
	public void wuaRejectsBadInput() throws Exception {
		UATraceWithCfg uaTrace = new UATraceWithCfg(config());
		// Input that is not base64, a pair without '=', an empty app key and a null timestamp are
		// each rejected with a WsgException.
		assertWsg(ErrorCode.ErrUAFailedDebase64, () -> uaTrace.uaWuaToUAJson("not base64!", "appKey"));
		assertWsg(ErrorCode.ErrUAInvalidParam, () -> uaTrace.uaWuaToUAJson(base64(utf8("a=1&b")), "appKey"));
		assertWsg(ErrorCode.ErrUAInvalidParam, () -> uaTrace.uaWuaToUAJson(base64(utf8("a=1")), ""));
		assertWsg(ErrorCode.ErrUAInvalidParam, () -> uaTrace.uaCompatRDSJson("encWua", "a=1", "appKey", null));
	}

	/** little-endian: header (time, version, sequence), then each body with its events */
	static ByteBuffer uaHeader(int version) {
		// The header is 12 bytes: time 1000 (8 bytes), version (2 bytes) and sequence 7 (2 bytes).
		// The 512-byte capacity bounds each test; the 200-byte page case needs 12 + 16 + 201 + 7 +
		// 8 = 244 bytes.
		return ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).putLong(1000L).putShort((short) version).putShort((short) 7);
	}

	static void uaBody(ByteBuffer buffer, int eventIndex, String page, String widget) {
		// Four shorts (1, 2, event index, 1) and then time 2000; the event index decides which
		// extra data, if any, the test writes after the body.
		buffer.putShort((short) 1).putShort((short) 2).putShort((short) eventIndex).putShort((short) 1).putLong(2000L);
		// Names are NUL-terminated UTF-8, followed by time 3000, which comes back as the "t" of
		// the action's first ad entry.
		buffer.put(utf8(page)).put((byte) 0).put(utf8(widget)).put((byte) 0).putLong(3000L);
	}

	static String uaBinary(ByteBuffer buffer) {
		// Only bytes up to the position are compressed, because the unused zero capacity would
		// count as trailing bytes, and the decoder then gives null.
		return base64(zlib(Arrays.copyOf(buffer.array(), buffer.position())));
	}

	@Test
	public void binaryUATraceToJson() throws Exception {
		ByteBuffer buffer = uaHeader(1);
		// Index 0 is followed by two floats, 1 by one byte, 2 by nothing, and 3 and 4 by a
		// NUL-terminated string; the expected et codes follow this index order.
		uaBody(buffer, 0, "Main", "view");
		buffer.putFloat(1.5f).putFloat(2.5f);
		uaBody(buffer, 1, "Main", "edit");
		buffer.put((byte) 1);
		uaBody(buffer, 2, "Main", "button");
		uaBody(buffer, 3, "Main", "edit");
		buffer.put(utf8("abc")).put((byte) 0);
		// An empty widget name leaves the cn key out of the action entirely.
		uaBody(buffer, 4, "Login", "");
		buffer.put(utf8("Main")).put((byte) 0);

		JSONObject ua = JSON.parseObject(UaBinaryToJson.BinaryToJson(uaBinary(buffer))).getJSONObject("ua");
		assertEquals("1000", ua.getString("t"));
		// The header's time and sequence come back as strings in t and num.
		assertEquals("7", ua.getString("num"));
		JSONObject[] actions = ua.getJSONArray("action").toArray(new JSONObject[0]);
		assertEquals(5, actions.length);
		assertEquals(Arrays.asList("st", "fc", "cc", "ei", "pe"), Arrays.asList(actions[0].getString("et"),
				actions[1].getString("et"), actions[2].getString("et"), actions[3].getString("et"), actions[4].getString("et")));
		assertEquals("Main", actions[0].getString("pn"));
		assertEquals("view", actions[0].getString("cn"));
		assertNull(actions[4].get("cn"));
		JSONObject touch = (JSONObject) actions[0].getJSONArray("ad").get(0);
		assertEquals("3000", touch.getString("t"));
		assertEquals("1.5", touch.getString("x"));
		assertEquals("2.5", touch.getString("y"));
		assertEquals("false", ((JSONObject) actions[1].getJSONArray("ad").get(0)).getString("f"));
		assertEquals("abc", ((JSONObject) actions[3].getJSONArray("ad").get(0)).getString("key"));
		assertEquals("Main", ((JSONObject) actions[4].getJSONArray("ad").get(0)).getString("pr"));

		// a page name longer than 128 bytes
		String longName = String.join("", Collections.nCopies(200, "p"));
		ByteBuffer longPage = uaHeader(1);
		uaBody(longPage, 2, longName, "button");
		JSONObject longAction = (JSONObject) JSON.parseObject(UaBinaryToJson.BinaryToJson(uaBinary(longPage))).getJSONObject("ua").getJSONArray("action").get(0);
		assertEquals(longName, longAction.getString("pn"));
	}

	@Test
	public void binaryUATraceRejectsOtherVersionsAndTrailingBytes() {
		ByteBuffer otherVersion = uaHeader(2);
		uaBody(otherVersion, 2, "Main", "button");
		// An unknown version makes the whole result null instead of throwing.
		assertNull(UaBinaryToJson.BinaryToJson(uaBinary(otherVersion)));

		ByteBuffer trailing = uaHeader(1);
		uaBody(trailing, 2, "Main", "button");
		trailing.put((byte) 9).put((byte) 9).put((byte) 9);
		// Three extra bytes after the last event also make the result null.
		assertNull(UaBinaryToJson.BinaryToJson(uaBinary(trailing)));
	}
}
