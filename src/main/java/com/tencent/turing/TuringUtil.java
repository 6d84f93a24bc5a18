/*
 * Collects unrelated static helpers around one small keyed encoder held in instance state. For
 * that encoder, put turns each value into a type signature from collectTypes and
 * buildTypeSignature plus Jce-encoded bytes, and stores both under its key in entries; encode then
 * writes the whole entries map as one buffer. The static part holds an application Context, set
 * once through init and read through getAppContext. It also offers zlib compression, XXTEA
 * encryption over little-endian int packing with a length trailer, and device, screen and package
 * queries that swallow exceptions and return sentinel values. The rest deletes files and assembles
 * TrackReport requests, with hasSamples and hasExtras guarding the nested lists that getTimeSpan
 * and the append helpers reach into.
 */
package com.tencent.turing;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.tencent.turingfd.sdk.game.GameConfig;
import com.tencent.turingfd.sdk.game.GameDeviceInfo;
import com.tencent.turingfd.sdk.game.GameRegistry;
import com.tencent.turingfd.sdk.game.GameStats;
import com.tencent.turingsmi.sdk.DataUsageType;
import com.tencent.turingsmi.sdk.GestureType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class TuringUtil {

	
	// 根据类型名列表生成类型签名，如 list<int32>、map<string,int32>
	public static String buildTypeSignature(ArrayList<String> types) {
		// The input list is rewritten in place by mapping and bracket insertion, so callers must
		// not reuse it afterwards. Example: for a List<Integer> the list is [java.util.List,
		// java.lang.Integer], which maps to [list, int32], reverses to [int32, list], becomes
		// [<int32>, list] when list is seen, and reverses back to give "list<int32>".
		StringBuffer allType = new StringBuffer();
		for (int i = 0; i < types.size(); i++) {
			String tmpType = types.get(i);
			// Boxed and primitive names map to the same wire name; names not matched here, such as
			// "?" or "Array", pass through unchanged.
			if (tmpType.equals("java.lang.Integer") || tmpType.equals("int")) {
				tmpType = "int32";
			} else if (tmpType.equals("java.lang.Boolean")
					|| tmpType.equals("boolean")) {
				tmpType = "bool";
			} else if (tmpType.equals("java.lang.Byte")
					|| tmpType.equals("byte")) {
				tmpType = "char";
			} else if (tmpType.equals("java.lang.Double")
					|| tmpType.equals("double")) {
				tmpType = "double";
			} else if (tmpType.equals("java.lang.Float")
					|| tmpType.equals("float")) {
				tmpType = "float";
			} else if (tmpType.equals("java.lang.Long")
					|| tmpType.equals("long")) {
				tmpType = "int64";
			} else if (tmpType.equals("java.lang.Short")
					|| tmpType.equals("short")) {
				tmpType = "short";
			} else if (tmpType.equals("java.lang.Character")) {
				throw new IllegalArgumentException("can not support "
						+ "java.lang.Character");
			} else if (tmpType.equals("java.lang.String")) {
				tmpType = "string";
			} else if (tmpType.equals("java.util.List")) {
				tmpType = "list";
			} else if (tmpType.equals("java.util.Map")) {
				tmpType = "map";
			}
			types.set(i, tmpType);
		}

		// The list is reversed so that each container's element types come before it; the code
		// wraps the entry just before the container in "<" and closes the first entry with ">".
		// Map example: [int32, string, map] becomes [int32>, <string,, map], which reverses to
		// give "map<string,int32>".
		Collections.reverse(types);
		for (int i = 0; i < types.size(); i++) {
			String tmpType = types.get(i);
			if (tmpType.equals("list")) {
				types.set(i - 1, "<" + types.get(i - 1));
				types.set(0, types.get(0) + ">");
			} else if (tmpType.equals("map")) {				
				types.set(i - 1, "<" + types.get(i - 1) + ",");
				types.set(0, types.get(0) + ">");
			} else if (tmpType.equals("Array")) {
				types.set(i - 1, "<" + types.get(i - 1));
				types.set(0, types.get(0) + ">");
			}
		}

		// Restores the outer-to-inner order before the parts are concatenated.
		Collections.reverse(types);
		for (String s : types) {
			allType.append(s);
		}

		return allType.toString();
	}

	/**
	 * New instances start with an empty values map and GBK as the string encoding used by put and
	 * encode.
	 */
	TuringUtil() {
		values = new HashMap<String, Object>();
		encoding = "GBK";
	}

	// 按 key 存放编码后的数据，值为 类型签名 -> 字节流
	protected HashMap<String, HashMap<String, byte[]>> entries = new HashMap<String, HashMap<String, byte[]>>();
	private HashMap<String, Object> values;
	// 默认编码
	protected String encoding;

	private static Context appContext;
	public static int sdkVersion = 105928;

	/**
	 * 放一个需要编码的类进去，当然只有java类型才能编码，用有限的几个类型凑成任意实用复杂结构的编码结构
	 * 
	 * @param name
	 *            整个类的key
	 * @param t
	 *            这是value，可能是个map所以用内部类型
	 */
	@SuppressWarnings("unchecked")
	public <T> void put(String name, T t) {
		// Null keys, null values and Set values are rejected before any encoding starts, so a
		// failed put leaves entries unchanged.
		if (name == null) {
			throw new IllegalArgumentException("put key can not is null");
		} else if (t == null) {
			throw new IllegalArgumentException("put value can not is null");
		} else if (t instanceof Set<?>) {
			throw new IllegalArgumentException("can not support Set");
		}

		JceOutputStream os = new JceOutputStream();
		os.setEncoding(encoding);
		// The value is written with tag 0 using the instance encoding; the signature below is
		// built from the same value, so both describe one object.
		os.write(t, 0);
		byte[] buffer = JceCodec.bufferToBytes(os.getByteBuffer());

		HashMap<String, byte[]> encoded = new HashMap<String, byte[]>(1);
		ArrayList<String> allType = new ArrayList<String>(1);
		collectTypes(allType, t);
		encoded.put(buildTypeSignature(allType), buffer);
		// The key is dropped from values at the same time entries gets its new bytes.
		values.remove(name);
		entries.put(name, encoded);
	}

	/**
	 * 从一个对象得到它的类型，递归得到它的复杂结构的类型信息
	 * 
	 * @param allTypeList
	 *            所有类型的List存放
	 * @param scl
	 *            参照对象
	 */
	private void collectTypes(ArrayList<String> allTypeList, Object scl) {

		// Only byte arrays are accepted. A non-empty one is recorded as a list typed by its first
		// element, which Array.get boxes to java.lang.Byte, giving "list<char>". An empty one
		// records "Array" and "?", which gives "Array<?>".
		if (scl.getClass().isArray()) {
			if (!scl.getClass().getComponentType().toString().equals("byte")) {
				throw new IllegalArgumentException("only byte[] is supported");
			}
			if (Array.getLength(scl) > 0) {
				allTypeList.add("java.util.List");
				collectTypes(allTypeList, Array.get(scl, 0));
			} else {
				allTypeList.add("Array");
				allTypeList.add("?");
			}
		} else if (scl instanceof Array) {
			throw new IllegalArgumentException(
					"can not support Array, please use List");
		} else if (scl instanceof List<?>) {
			// Only the first element decides the element type, so a mixed list is described by
			// whatever comes first; an empty list yields "list<?>".
			allTypeList.add("java.util.List");
			List<?> li = (List<?>) scl;
			if (li.size() > 0) {
				Object sub = li.get(0);
				collectTypes(allTypeList, sub);
			} else {
				allTypeList.add("?");
			}
		} else if (scl instanceof Map<?, ?>) {
			// The key type comes from the first key's class name and the value type from recursing
			// into its value; for HashMap, which key counts as first depends on iteration order.
			allTypeList.add("java.util.Map");
			Map<?, ?> mp = (Map<?, ?>) scl;
			if (mp.size() > 0) {
				Iterator<?> it = mp.keySet().iterator();
				Object firstK = it.next();
				Object firstV = mp.get(firstK);
				allTypeList.add(firstK.getClass().getName());
				collectTypes(allTypeList, firstV);
			} else {
				allTypeList.add("?");
				allTypeList.add("?");
			}
		} else {
			allTypeList.add(scl.getClass().getName());
		}
	}

	/**
	 * 得到数据的字节码流，用于流传输
	 * 
	 * @return 转换到字节码
	 */
	public byte[] encode() {
		// The whole entries map, keys and signature maps included, is written at tag 0 with the
		// same encoding that put used.
		JceOutputStream os = new JceOutputStream(0);
		os.setEncoding(encoding);
		os.write(entries, 0);
		return JceCodec.bufferToBytes(os.getByteBuffer());
	}

	/**
	 * 保存 context 的 applicationContext
	 * 
	 * @param context
	 * @return 只有当context不是Null的时候，才能得到启动成功的机会
	 */
	public static synchronized boolean init(Context context) {
		// The first successful call wins. Later calls return true without replacing the stored
		// context, and a null context or null application context returns false.
		if (appContext != null)
			return true;
		if (context != null) {
			Context app = context.getApplicationContext();
			if (app != null) {
				appContext = app;
				return true;
			}
		}
		return false;
	}

	public static synchronized Context getAppContext() {
		return appContext;
	}

	/**
	 * 得到前面带标记的字节流
	 * 
	 * @param length
	 *            写在最前面的 int 标志
	 * @param h
	 *            需要前面加标志的字节流
	 * @return 前面带标志的字节流
	 */
	public static byte[] prefixWithInt(int length, byte[] h) {
		// DataOutputStream writes the int big-endian. Example: length 3 with h = {9} gives {0, 0,
		// 0, 3, 9}. A null or empty h gives just the four header bytes, and any exception returns
		// null.
		byte[] ret = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		try {
			dos.writeInt(length);
			if (h != null && h.length > 0) {
				dos.write(h);
			}
			ret = bao.toByteArray();
		} catch (Exception e) {
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	public static String getDeviceId2(Context context) {
		// Any Throwable, including a missing permission or a null service, returns the "" default;
		// otherwise whatever getDeviceId returns is passed through as is.
		String pn = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			pn = tm.getDeviceId();
		} catch (Throwable e) {
		}
		return pn;
	}

	public static String getSubscriberId2(Context appContext) {
		String sid = "";
		try {
			TelephonyManager tm = (TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A null subscriber id is turned into "", so this method returns "" rather than null
			// when no id is available.
			String subscId = tm.getSubscriberId();
			if (subscId == null)
				subscId = "";
			sid = subscId;
		} catch (Exception e) {

		}
		return sid;
	}

	public static String getAndroidId(Context appContext) {
		try {
			// Returns "" only when the lookup throws; a null from Settings.Secure is returned
			// unchanged.
			String id = android.provider.Settings.Secure.getString(
					appContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			return id;
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * 得到存储卡的识别码 cid，如果可以找到
	 * 
	 * @param isSDcard
	 *            true 读取 mmcblk0（MMC），false 读取 mmcblk1（SD）
	 * @return
	 */
	public static String readSdCardCid(boolean isSDcard) {
		String deviceIdLocation;
		String deviceTypeName;
		// true selects mmcblk0 expecting type MMC, false selects mmcblk1 expecting type SD; the
		// cid is read only when the first line of the type file matches, compared
		// case-insensitively.
		if (isSDcard) {
			deviceIdLocation = "/sys/block/mmcblk0/device/";
			deviceTypeName = "MMC";
		} else {
			deviceIdLocation = "/sys/block/mmcblk1/device/";
			deviceTypeName = "SD";
		}

		BufferedReader reader = null;
		BufferedReader reader2 = null;
		try {
			reader = new BufferedReader(new FileReader(deviceIdLocation
					+ "type"));
			String line = reader.readLine();
			if (line != null && line.toUpperCase().equals(deviceTypeName)) {
				reader2 = new BufferedReader(new FileReader(deviceIdLocation
						+ "cid"));
				// Only the first line of the cid file is used, trimmed. A missing file, a type
				// mismatch or an empty file all fall through to "".
				String ret = reader2.readLine();
				if (ret != null) {
					ret = ret.trim();
					return ret;
				}
			}
		} catch (Throwable e) {
		} finally {
			// Each reader is closed separately, so a failed close of the first still lets the
			// second close.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
			try {
				if (reader2 != null)
					reader2.close();
			} catch (IOException e) {
			}
		}
		return "";
	}

	public static int getScreenWidth(Context c) {
		try {
			WindowManager wm = (WindowManager) c.getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			// Reads the default display's metrics into a fresh DisplayMetrics; -1 signals any
			// failure, such as a null WindowManager.
			wm.getDefaultDisplay().getMetrics(dm);

			return dm.widthPixels;
		} catch (Throwable e) {
		}
		return -1;
	}

	public static int getScreenHeight(Context c) {
		try {
			WindowManager wm = (WindowManager) c.getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			return dm.heightPixels;
		} catch (Throwable e) {
		}
		return -1;
	}

	public static String nullToEmpty(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	/* 序列化 */
	public static byte[] serialize(JceStruct bean) {
		JceOutputStream jos = new JceOutputStream();
		jos.setEncoding("UTF-8");
		bean.writeTo(jos);
		return jos.toByteArray();
	}

	/* 反序列化 */
	public static <T extends JceStruct> T deserialize(byte[] data, T bean) {
		// The given bean is filled in place and returned; null input or any decode exception gives
		// null, and a bean that was partly filled before the exception is left that way.
		if ((data == null) || (bean == null)) {
			return null;
		}
		try {
			JceInputStream jis = new JceInputStream(data);
			jis.setEncoding("UTF-8");
			bean.readFrom(jis);
			return bean;
		} catch (Exception ex) {
		}
		return null;
	}

	// 压缩
	public static byte[] deflate(byte[] res) {
		// DeflaterOutputStream produces zlib-wrapped output; finish() must run before toByteArray
		// so the final block and checksum are in the buffer. Any exception returns null.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream zout = new DeflaterOutputStream(out);
		try {
			zout.write(res);
			zout.finish();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				out.close();
				zout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static byte[] inflate(byte[] res) {
		ByteArrayInputStream bais = new ByteArrayInputStream(res);
		InflaterInputStream zin = new InflaterInputStream(bais);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		try {
			// The input is read one byte at a time until end of stream; corrupt or non-zlib input
			// throws inside the loop and returns null.
			while ((b = zin.read()) != -1) {
				baos.write(b);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				bais.close();
				zin.close();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same steps as deflate and produces the same zlib-wrapped bytes.
	 */
	public static byte[] deflateCopy(byte[] res) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream zout = new DeflaterOutputStream(out);
		try {
			zout.write(res);
			zout.finish();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				out.close();
				zout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same steps as inflate, returning null on malformed input.
	 */
	public static byte[] inflateCopy(byte[] res) {
		ByteArrayInputStream bais = new ByteArrayInputStream(res);
		InflaterInputStream zin = new InflaterInputStream(bais);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		try {
			while ((b = zin.read()) != -1) {
				baos.write(b);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				bais.close();
				zin.close();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static byte[] getEncodedServerUrl() {
	try {
	// Builds the result by shifting each character of spare by the delta entry at the same index,
	// then returns it as UTF-8 bytes; delta must be at least as long as spare, since both are
	// indexed by i.
	StringBuffer unused = new StringBuffer();
	
	String spare = "http://probes.example";

	int[] delta = new int[] { 
									-36, -46, -45, -77,
									-22, -10, 47, -77,
									-72, -69, -32, 25,
									21, -21, -6, -75,
									-71, 31, -39,
									-49,
									-49};
	// 按偏移量逐字符还原
	for (int i = 0; i < spare.length(); i++) {
		unused.append((char) (spare.charAt(i) + delta[i]));
	}
	return unused.toString().getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	e.printStackTrace();
	}
	return null;
}

	public static byte[] getEncodedServerUrlCopy() {
	try {
	// Same construction as getEncodedServerUrl: each character of spare plus the same-index delta,
	// returned as UTF-8 bytes.
	StringBuffer unused = new StringBuffer();
	
	String spare = "http://probes.example";

	int[] delta = new int[] { 
									-36, -46, -45, -77,
									-22, -10, 47, -77,
									-72, -69, -32, 25,
									21, -21, -6, -75,
									-71, 31, -39,
									-49,
									-49};
	// 按偏移量逐字符还原
	for (int i = 0; i < spare.length(); i++) {
		unused.append((char) (spare.charAt(i) + delta[i]));
	}
	return unused.toString().getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	e.printStackTrace();
	}
	return null;
}
	/**
	 * Packs bytes little-endian into ints. Example: {1, 2, 3, 4, 5} gives values[0] = 0x04030201
	 * and values[1] = 0x05. values needs at least ceil(data.length / 4) slots, and slots past that
	 * are not touched.
	 */
	public static void bytesToInts(byte[] data, int[] values) {
		int offset = 0;
		int size = data.length >> 2; // data.length / 4

		int i = 0;

		// 进行一次完整的4字节转换
		for (i = 0; i < size; ++i) {
			values[i] = data[offset++] & 0x000000FF;
			values[i] |= ((data[offset++]) & 0x000000FF) << 8;
			values[i] |= ((data[offset++]) & 0x000000FF) << 16;
			values[i] |= ((data[offset++]) & 0x000000FF) << 24;
		}

		// 如果数据不是4的整数倍，进行余下数据组装
		if (offset < data.length) {
			// A trailing group of 1 to 3 bytes goes into the low bytes of one more int, with the
			// upper bytes left zero.
			values[i] = data[offset++] & 0x000000FF;

			int keep = 8;
			while (offset < data.length) {
				values[i] |= (data[offset++] & 0x000000FF) << keep;
				keep += 8;
			}
		}
	}

	/**
	 * Unpacks little-endian, writing at most size ints and no more bytes than data holds. Example:
	 * values {0x04030201, 0x05} with size 2 into a 5-byte array gives 1, 2, 3, 4 from the
	 * full-word loop and 5 from the tail.
	 */
	public static void intsToBytes(int[] values, int size, byte[] data) {
		int offset = 0;
		int len = data.length >> 2; // data.length / 4

		if (len > size) {
			len = size;
		}

		int i = 0;
		for (i = 0; i < len; ++i) {
			data[offset++] = (byte) values[i];
			data[offset++] = (byte) (values[i] >>> 8);
			data[offset++] = (byte) (values[i] >>> 16);
			data[offset++] = (byte) (values[i] >>> 24);
		}

		// 如果数据不是4的整数倍，进行余下数据组装
		if (size > len && offset < data.length) {
			data[offset++] = (byte) values[i];
			for (int keep = 8; keep <= 24 && offset < data.length; keep += 8) {
				data[offset++] = (byte) (values[i] >>> keep);
			}
		}
	}

	// 长度超过 16 字节时取 MD5，否则原样返回
	public static byte[] md5(byte[] input) {
		// Inputs of 16 bytes or less are returned as the same array; longer inputs become a
		// 16-byte digest. This caps a key at four ints.
		byte[] digest = input;
		if (input != null && input.length > 16) {
			try {
				MessageDigest msgDigest = MessageDigest.getInstance("MD5");
				msgDigest.update(input);
				digest = msgDigest.digest();
			} catch (NoSuchAlgorithmException e) {
				digest = null;
			}
		}
		return digest;
	}

	// XXTEA 解密，末尾一个 int 为原文长度
	public static byte[] teaDecrypt(byte[] data, byte[] key) {
		// The key is first reduced to at most 16 bytes by md5; a null key or empty data returns
		// data unchanged.
		key = md5(key);
		if (data == null || key == null || data.length == 0)
			return data;

		// Ciphertext must be whole ints and at least two of them, since the last int carries the
		// plaintext length.
		if (data.length % 4 != 0 || data.length < 8)
			return null;

		int[] value = new int[data.length >>> 2];
		bytesToInts(data, value);
		int[] KEY;
		if ((key.length % 4) == 0) {
			KEY = new int[key.length >>> 2];
		} else {
			KEY = new int[(key.length >>> 2) + 1];
		}
		// The key schedule indexes KEY[0..3], so shorter keys are padded to four zero-filled ints
		// before the key bytes are packed in.
		if (KEY.length < 4)
			KEY = new int[4];

		for (int i = 0; i < KEY.length; ++i) {
			KEY[i] = 0x00000000;
		}

		bytesToInts(key, KEY);

		// The round count 6 + 52 / n must match teaEncrypt's. Example: 8 bytes gives n = 2 and 32
		// rounds. sum starts at rounds times delta, wrapping mod 2^32, and loses one delta per
		// round until it reaches zero.
		int p, q = 6 + 52 / (value.length - 1 + 1);
		int z = value[value.length - 1], y = value[0], sum = q * 0x9E3779B9, e;
		final int delta = 0x9E3779B9;
		while (sum != 0) {
			e = (sum >>> 2) & (3);
			// Undoes an encryption round in reverse order, last word down to word 1, then word 0,
			// which uses the already decrypted last word as z.
			for (p = value.length - 1; p > 0; --p) {
				z = value[p - 1];
				y = value[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
						^ ((sum ^ y) + (KEY[p & 3 ^ e] ^ z));
			}
			z = value[value.length - 1];
			y = value[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
					^ ((sum ^ y) + (KEY[p & 3 ^ e] ^ z));
			sum -= delta;
		}
		// After decryption the last int holds the original length; it must lie within the bytes of
		// the other ints, otherwise a wrong key or corrupt data returns null.
		int length = value[value.length - 1];
		if (length < 0 || length > ((value.length - 1) << 2))
			return null;
		byte[] temp = new byte[length];
		intsToBytes(value, value.length - 1, temp);

		return temp;
	}

	// XXTEA 加密，末尾追加一个 int 保存原文长度
	public static byte[] teaEncrypt(byte[] data, byte[] key) {
		// A null key after hashing, or null or empty data, returns data unchanged without
		// encryption.
		key = md5Copy(key);
		if (data == null || key == null || data.length == 0)
			return data;

		// One int per 4 data bytes, rounded up, plus one trailer int. Example: 5 bytes gives 2 + 1
		// = 3 ints and a 12-byte result.
		int size = 1;
		if (data.length % 4 != 0) {
			size += (data.length >>> 2) + 1;
		} else {
			size += (data.length >>> 2);
		}

		int[] v = new int[size];
		bytesToIntsCopy(data, v);
		// The plaintext length is stored in the last word before encryption, so teaDecrypt can cut
		// off the padding after decrypting.
		v[v.length - 1] = data.length;

		int[] KEY;
		if ((key.length % 4) == 0) {
			KEY = new int[key.length >>> 2];
		} else {
			KEY = new int[(key.length >>> 2) + 1];
		}
		if (KEY.length < 4)
			KEY = new int[4];

		for (int i = 0; i < KEY.length; ++i) {
			KEY[i] = 0x00000000;
		}

		bytesToIntsCopy(key, KEY);

		// Here n is the last index, so 6 + 52 / (n + 1) uses the total word count and gives the
		// same rounds as teaDecrypt's value.length; z starts at the trailer word because each
		// round feeds the previous word into the next.
		int n = v.length - 1, z = v[n], y, p, q = 6 + 52 / (n + 1), sum = 0, e;
		int DELTA = 0x9e3779b9;

		while (q-- > 0) {
			sum += DELTA;
			e = sum >>> 2 & 3;
			// Each word is mixed with its right neighbour y and the freshly updated left word z;
			// the final step wraps around to mix the last word with v[0].
			for (p = 0; p < n; ++p) {
				y = v[p + 1];
				z = v[p] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
						^ ((sum ^ y) + (KEY[(p & 3) ^ e] ^ z));
			}
			y = v[0];
			z = v[n] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
					^ ((sum ^ y) + (KEY[(p & 3) ^ e] ^ z));
		}
		// The output is always a multiple of 4 bytes and at least 8, which meets teaDecrypt's
		// length checks.
		byte[] temp = new byte[v.length << 2];
		intsToBytesCopy(v, v.length, temp);

		return temp;
	}

	/**
	 * Runs the same XXTEA decryption and length-trailer check as teaDecrypt, using the private
	 * md5Copy and packing helpers; it returns null for misaligned, too-short or inconsistent
	 * ciphertext.
	 */
	public static byte[] teaDecryptChecked(byte[] data, byte[] key) {
		key = md5Copy(key);
		if (data == null || key == null || data.length == 0)
			return data;

		if (data.length % 4 != 0 || data.length < 8)
			return null;

		int[] value = new int[data.length >>> 2];
		bytesToIntsCopy(data, value);
		int[] KEY;
		if ((key.length % 4) == 0) {
			KEY = new int[key.length >>> 2];
		} else {
			KEY = new int[(key.length >>> 2) + 1];
		}
		if (KEY.length < 4)
			KEY = new int[4];

		for (int i = 0; i < KEY.length; ++i) {
			KEY[i] = 0x00000000;
		}

		bytesToIntsCopy(key, KEY);

		int p, q;
		q = 6 + 52 / (value.length - 1 + 1);

		int z = value[value.length - 1], y = value[0], sum = q * 0x9E3779B9, e;
		final int delta = 0x9E3779B9;
		while (sum != 0) {
			e = (sum >>> 2) & (3);
			for (p = value.length - 1; p > 0; --p) {
				z = value[p - 1];
				y = value[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
						^ ((sum ^ y) + (KEY[p & 3 ^ e] ^ z));
			}
			z = value[value.length - 1];
			y = value[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
					^ ((sum ^ y) + (KEY[p & 3 ^ e] ^ z));
			sum -= delta;
		}
		int length = value[value.length - 1];
		if (length < 0 || length > ((value.length - 1) << 2))
			return null;
		byte[] temp = new byte[length];
		intsToBytesCopy(value, value.length - 1, temp);

		return temp;
	}

	/**
	 * Same little-endian packing as bytesToInts, used by teaEncrypt and teaDecryptChecked.
	 */
	private static void bytesToIntsCopy(byte[] data, int[] values) {
		int offset = 0;
		int size = data.length >> 2; // data.length / 4

		int i = 0;

		// 进行一次完整的4字节转换
		for (i = 0; i < size; ++i) {
			values[i] = data[offset++] & 0x000000FF;
			values[i] |= ((data[offset++]) & 0x000000FF) << 8;
			values[i] |= ((data[offset++]) & 0x000000FF) << 16;
			values[i] |= ((data[offset++]) & 0x000000FF) << 24;
		}

		// 如果数据不是4的整数倍，进行余下数据组装
		if (offset < data.length) {
			values[i] = data[offset++] & 0x000000FF;

			int keep = 8;
			while (offset < data.length) {
				values[i] |= (data[offset++] & 0x000000FF) << keep;
				keep += 8;
			}
		}
	}

	/**
	 * Same bounded little-endian unpacking as intsToBytes.
	 */
	private static void intsToBytesCopy(int[] values, int size, byte[] data) {
		int offset = 0;
		int len = data.length >> 2; // data.length / 4

		if (len > size) {
			len = size;
		}

		int i = 0;
		for (i = 0; i < len; ++i) {
			data[offset++] = (byte) values[i];
			data[offset++] = (byte) (values[i] >>> 8);
			data[offset++] = (byte) (values[i] >>> 16);
			data[offset++] = (byte) (values[i] >>> 24);
		}

		// 如果数据不是4的整数倍，进行余下数据组装
		if (size > len && offset < data.length) {
			data[offset++] = (byte) values[i];
			for (int keep = 8; keep <= 24 && offset < data.length; keep += 8) {
				data[offset++] = (byte) (values[i] >>> keep);
			}
		}
	}

	/**
	 * Same key reduction as md5: up to 16 bytes pass through, longer input is hashed to 16 bytes.
	 */
	private static byte[] md5Copy(byte[] input) {
		byte[] digest = input;
		if (input != null && input.length > 16) {
			try {
				MessageDigest msgDigest = MessageDigest.getInstance("MD5");
				msgDigest.update(input);
				digest = msgDigest.digest();
			} catch (NoSuchAlgorithmException e) {
				digest = null;
			}
		}
		return digest;
	}

	/**
	 * Returns "" only when the lookup throws; fillRequest stores the result directly in
	 * trackReport.imei.
	 */
	public static String getDeviceIdSafe(Context c) {
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Throwable e) {
		}
		return imei;
	}

	public static String getSubscriberIdSafe(Context context) {
		String sid = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A null subscriber id is turned into "" before it is returned.
			String subscId = tm.getSubscriberId();
			if (subscId == null)
				subscId = "";
			sid = subscId;
		} catch (Exception e) {

		}
		return sid;
	}

	/**
	 * fillRequest passes the result through emptyIfBlank, so a null from Settings.Secure ends up
	 * as "" there.
	 */
	public static String getAndroidIdSafe(Context c) {
		try {
			String androidid = android.provider.Settings.Secure.getString(
					c.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			return androidid;
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Same sysfs lookup as readSdCardCid; fillRequest calls it for both true and false to build
	 * the device identifier.
	 */
	public static String readSdCardCidSafe(boolean isSDcard) {
		String deviceIdLocation;
		String deviceTypeName;
		if (isSDcard) {
			deviceIdLocation = "/sys/block/mmcblk0/device/";
			deviceTypeName = "MMC";
		} else {
			deviceIdLocation = "/sys/block/mmcblk1/device/";
			deviceTypeName = "SD";
		}

		BufferedReader reader = null;
		BufferedReader reader2 = null;
		try {
			reader = new BufferedReader(new FileReader(deviceIdLocation
					+ "type"));
			String line = reader.readLine();
			if (line != null && line.toUpperCase().equals(deviceTypeName)) {
				reader2 = new BufferedReader(new FileReader(deviceIdLocation
						+ "cid"));
				String ret = reader2.readLine();
				if (ret != null) {
					ret = ret.trim();
					return ret;
				}
			}
		} catch (Throwable e) {
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
			try {
				if (reader2 != null)
					reader2.close();
			} catch (IOException e) {
			}
		}
		return "";
	}

	public static String emptyIfBlank(String s) {
		// TextUtils.isEmpty treats only null and zero-length strings as empty, so whitespace-only
		// input is returned unchanged.
		if (TextUtils.isEmpty(s)) {
			return "";
		} else {
			return s;
		}
	}

	/**
	 * -1 means no context or a failed package lookup, for example when the package info cannot be
	 * found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = -1;
		if (context == null) {
			return versionCode;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
		}

		return versionCode;
	}

	public static String getPackageName(Context context) {
		String packageName = "";
		if (context == null) {
			return packageName;
		}
		try {
			packageName = context.getPackageName();
		} catch (Exception e) {
		}
		return packageName;
	}

	// 锁屏时返回 0，否则返回 1
	public static int getKeyguardState(Context context) {
		// state stays 0 if the keyguard lookup throws, so a failure reads the same as locked.
		int state = 0;

		try {
			KeyguardManager km = (KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);

			state = km.inKeyguardRestrictedInputMode() ? 0 : 1;
		} catch (Throwable e) {
		}

		return state;
	}

	public static int isScreenOn(Context c) {
		int ison = -1;
		try {
			// On API 20 and higher the screen counts as on if any display reports a state other
			// than Display.STATE_OFF; -1 means the display service or method lookup failed, or
			// something threw.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				// API 19 以上通过 DisplayManager 判断所有屏幕的状态
				Class<?> dmcls = Class.forName("android.hardware.display.DisplayManager");
				// The service name is read through reflection as a public static field on the
				// context's class, so the value comes from the Context constant.
				Field dmF = c.getClass().getField("DISPLAY_SERVICE");
				dmF.setAccessible(true);
				Object dm = c.getSystemService((String) dmF.get(c));
				if (dm == null) {
					return -1;
				}
				Method getDisF = dmcls.getMethod("getDisplays");
				if (getDisF == null) {
					return -1;
				}
				getDisF.setAccessible(true);
				Display[] displays = (Display[]) getDisF.invoke(dm);
				boolean screenOn = false;
				Method getStateF = Display.class.getMethod("getState");
				getStateF.setAccessible(true);
				Field stateF = Display.class.getField("STATE_OFF");
				stateF.setAccessible(true);
				for (Display d : displays) {
					int st = stateF.getInt(d);
					int cur = ((Integer) getStateF.invoke(d)).intValue();
					if (cur != st) {
						screenOn = true;
					}
				}
				ison = screenOn ? 1 : 0;
			} else {
				// Before API 20 PowerManager.isScreenOn decides; a null PowerManager leaves the
				// result at -1.
				PowerManager pm = (PowerManager) c
						.getSystemService(Context.POWER_SERVICE);
				if (pm != null) {
					boolean screenOn = pm.isScreenOn();
					ison = screenOn ? 1 : 0;
				}
			}

		} catch (Throwable t) {
		}
		return ison;
	}

	public static String getProcessName(Context context) {
		String procName = "";
		if (context == null) {
			return procName;
		}

		// The process name is found by matching this process's pid in the running process list; no
		// match, a null list or any exception returns "".
		int pid = android.os.Process.myPid();
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> processInfoList = am
					.getRunningAppProcesses();
			for (RunningAppProcessInfo info : processInfoList) {
				if (info.pid == pid) {
					procName = info.processName;
					break;
				}
			}
		} catch (Throwable e) {
		}

		return procName;
	}

	public static float pxToDp(Context context, float pxValue) {
		// Divides by the display density. Example: 300 px at density 2.0 gives 150 dp.
		final float scale = context.getResources().getDisplayMetrics().density;
		return pxValue / scale;
	}

	/**
	 * Returns the default display's width in pixels, the same as getScreenWidth, or -1 on failure.
	 */
	public static int getDisplayWidth(Context c) {
		try {
			WindowManager wm = (WindowManager) c.getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);

			return dm.widthPixels;
		} catch (Throwable e) {
		}
		return -1;
	}

	public static int getDisplayHeight(Context c) {
		try {
			WindowManager wm = (WindowManager) c.getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			return dm.heightPixels;
		} catch (Throwable e) {
		}
		return -1;
	}

	// 高不大于宽时返回 1，否则返回 0，出错返回 -1
	public static int isPortrait(Context c) {
		try {
			WindowManager wm = (WindowManager) c.getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			// Compares the default display's pixel height with its width; any exception returns
			// -1.
			return dm.heightPixels <= dm.widthPixels ? 1 : 0;
		} catch (Throwable e) {
		}
		return -1;
	}

	/**
	 * Close errors are swallowed, so this fits finally blocks where a second exception must not
	 * hide the first.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Throwable e) {
		}
	}

	public static byte[] readFileBytes(File file) {
		RandomAccessFile raf = null;
		byte[] retBytes = null;
		try {
			raf = new RandomAccessFile(file, "r");
			// RandomAccessFile length is a long; narrowing it to int and comparing catches files
			// too large for one array.
			long length = raf.length();
			int intLen = (int) length;

			if (intLen != length) // check for losing digits
			{
				throw new IOException("");
			}

			retBytes = new byte[intLen];
			raf.readFully(retBytes);
		} catch (Throwable e) {
			// Every failure, such as a missing file, unreadable content or an oversized file,
			// returns an empty array, so callers do not get null.
			retBytes = new byte[0];
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException exIO) {
				exIO.printStackTrace();
			}
		}
		return retBytes;
	}

	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		// Only regular files are deleted; a directory path returns false.
		if (file.isFile() && file.exists()) {
			return file.delete();
		}
		return false;
	}

	public static boolean deleteSingleFile(File file) {
		if (file != null && file.isFile() && file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * Empties a directory tree: nested directories are emptied and then removed, but the directory
	 * passed in is not itself deleted. A plain file is deleted directly.
	 */
	public static void deleteRecursively(File file) {
		if (file != null && file.exists()) {
			if (file.isFile()) {
				deleteSingleFile(file);
				return;
			}
			File files[] = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						deleteRecursively(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					} else {
						deleteSingleFile(f);
					}
				}
			}
		}
	}

	public static ArrayList<ExtraEntry> toKeyValuePairs(
			HashMap<String, String> extraMap) {
		// Always returns a list, empty for null or empty input; entry order follows HashMap
		// iteration.
		ArrayList<ExtraEntry> extraKVs = new ArrayList<ExtraEntry>();
		if (extraMap == null || extraMap.isEmpty()) {
			return extraKVs;
		}

		for (java.util.Map.Entry<String, String> entry : extraMap.entrySet()) {
			ExtraEntry kv = new ExtraEntry();
			kv.key = entry.getKey();
			kv.value = entry.getValue();
			extraKVs.add(kv);
		}

		return extraKVs;
	}

	public static long getTimeSpan(TrackReport trackReport) {
		// Both guards must pass, so a report with points but no sensor samples still returns 0.
		if (!hasSamples(trackReport) || !hasExtras(trackReport)) {
			return 0;
		}

		// Only the first batch of the first segment is used; span is the absolute difference
		// between its first and last point timestamps, so out-of-order points do not give a
		// negative value.
		ArrayList<LocationPoint> samples = trackReport.segments.get(0).batches
				.get(0).points;
		LocationPoint start = samples.get(0);
		LocationPoint end = samples.get(samples.size() - 1);
		if (start == null || end == null)
			return 0;

		long span = Math.abs(end.timestamp - start.timestamp);

		return span;

	}

	/**
	 * Moves no data when either side lacks a first batch with a point list; otherwise right's
	 * first-batch points are appended by reference to left's and right is left unchanged.
	 */
	public static void appendSamples(SegmentRecord left, SegmentRecord right) {
		if (left == null || right == null) {
			return;
		}

		if (left.batches == null || left.batches.isEmpty()
				|| null == left.batches.get(0).points) {
			return;
		}

		if (right.batches == null || right.batches.isEmpty()
				|| null == right.batches.get(0).points) {
			return;
		}

		ArrayList<LocationPoint> destSamplePoints = left.batches.get(0).points;
		ArrayList<LocationPoint> srcSamplePoints = right.batches.get(0).points;
		destSamplePoints.addAll(srcSamplePoints);
	}

	public static void appendExtras(SegmentRecord left, SegmentRecord right) {
		if (left == null || right == null) {
			return;
		}
		// A missing list on left is created first, so right's sensor samples can always be
		// appended, and a null list on right adds nothing.
		if (left.sensorSamples == null) {
			left.sensorSamples = new ArrayList<>();
		}
		if (right.sensorSamples != null) {
			left.sensorSamples.addAll(right.sensorSamples);
		}
	}

	public static boolean hasSamples(TrackReport trackReport) {
		// Checks each level from the report down to the first batch's point list, which lets
		// callers call get(0) at every level afterwards.
		if (trackReport == null
				|| trackReport.segments == null
				|| trackReport.segments.isEmpty()
				|| trackReport.segments.get(0) == null
				|| trackReport.segments.get(0).batches == null
				|| trackReport.segments.get(0).batches.isEmpty()
				|| trackReport.segments.get(0).batches.get(0) == null
				|| trackReport.segments.get(0).batches.get(0).points == null
				|| trackReport.segments.get(0).batches.get(0).points.isEmpty()) {
			return false;
		}
		return true;
	}

	public static boolean hasExtras(TrackReport trackReport) {
		if (trackReport == null || trackReport.segments == null
				|| trackReport.segments.isEmpty()
				|| trackReport.segments.get(0) == null
				|| trackReport.segments.get(0).sensorSamples == null
				|| trackReport.segments.get(0).sensorSamples.isEmpty()) {
			return false;
		}
		return true;
	}

	public static void fillRequest(ModuleContext ctx, TrackReport trackReport,
			DataUsageType usageType) {
		// Any null argument leaves the report untouched.
		if (ctx == null || trackReport == null || usageType == null) {
			return;
		}

		trackReport.version = 301076;
		trackReport.endTime = 3;

		// IDENTIFY maps to 0 and IDENTIFY_TRAIN to 3; every other usage type stays at 2.
		int usage = 2;
		if (DataUsageType.DATA_USAGE_TYPE_IDENTIFY == usageType) {
			usage = 0;
		} else if (DataUsageType.DATA_USAGE_TYPE_IDENTIFY_TRAIN == usageType) {
			usage = 3;
		}
		trackReport.usageType = usage;
		trackReport.retryCount = ctx.getConfig().retryCount;

		// The device id joins both card CIDs and the Android ID with underscores, each blank part
		// becoming "". Example: no cards and Android ID "abc" gives "__abc".
		String cid1 = readSdCardCidSafe(true);
		cid1 = emptyIfBlank(cid1);
		String cid2 = readSdCardCidSafe(false);
		cid2 = emptyIfBlank(cid2);
		String androidId = getAndroidIdSafe(ctx.getContext());
		androidId = emptyIfBlank(androidId);
		String identifyCode = cid1 + "_" + cid2 + "_" + androidId;

		trackReport.deviceId = identifyCode;
		trackReport.platform = 2;
		trackReport.brand = android.os.Build.BRAND;
		trackReport.model = android.os.Build.MODEL;
		int versionCode = getVersionCode(ctx.getContext());
		trackReport.versionCode = versionCode;
		trackReport.appKey = "APP_KEY_PLACEHOLDER";
		String packageName = getPackageName(ctx.getContext());
		trackReport.packageName = packageName;
				
		String subscriberId = getSubscriberIdSafe(ctx.getContext());
		trackReport.subscriberId = subscriberId;
		trackReport.fingerprint = android.os.Build.FINGERPRINT;
		trackReport.sdkInt = Build.VERSION.SDK_INT;
		trackReport.batteryLevel = 3;

		String imei = getDeviceIdSafe(ctx.getContext());
		trackReport.imei = imei;

	}

	public static ExtraEntry getDeviceIdEntry() {
		// Returns an entry keyed "turingFd" only when the manager's value is non-empty; otherwise
		// null.
		String turingFd = TuringFdManager.getInstance().getTuringFd();
		if (!TextUtils.isEmpty(turingFd)) {
			ExtraEntry entry = new ExtraEntry();
			entry.key = "turingFd";
			entry.value = turingFd;
			return entry;
		}
		return null;
	}

	public static int getGestureCode(GestureType type) {
		// GESTURETYPE_MULTI gets one code and every other gesture type, null included, gets the
		// second.
		if (type == GestureType.GESTURETYPE_MULTI) {
			return 4190;
		} else {
			return 4211;
		}
	}
	public static int getGestureCodeLegacy(GestureType type) {
		// Same choice as getGestureCode with a second pair of codes.
		if (type == GestureType.GESTURETYPE_MULTI) {
			return 14190;
		} else {
			return 14211;
		}
	}

	public static DeviceResult createDefaultResult(int videomode) {
		// The result is always a new EmptyDeviceResult.
		EmptyDeviceResult result = new EmptyDeviceResult();		
		return result;
	}
	public static String appendInt(String  str,int value)
	{
		return new StringBuilder().append(str).append(value).toString();
	}
	
	public static StringBuilder startBuilder(String  str )
	{
		return new StringBuilder().append(str);
	}
	/**
	 * The builder is mutated by the append, so a builder reused across calls builds up values; the
	 * map receives a snapshot string.
	 */
	public static void putBuilderValue(StringBuilder builder,int value,final HashMap configs,Object key)
	{
		configs.put(key,builder.append(value).toString());
	}
	public static void putAndReport(final HashMap configs,Object key,Object value,long beginTime,int code)
	{
		configs.put(key, value);
		// Reports the milliseconds since beginTime under the given code after the value is stored,
		// so the put is part of the measured time.
		long endtime = System.currentTimeMillis() - beginTime;
		GameStats.reportElapsed(code, endtime);
	}
	
	public static DeviceResult getDeviceResult(Context ctx)
	{
		// A nonzero init error code skips the provider and wraps the code in a GameDeviceInfo;
		// otherwise the registered provider is queried with the context.
		int code = GameConfig.getInitErrorCode();
		
		GameDeviceInfo deviceInfo = null;
		if (code != 0) {
			deviceInfo = GameDeviceInfo.fromErrorCode(code);
		} else {
			deviceInfo = GameRegistry.provider
					.getDeviceInfo(ctx, true);

		}
		final GameDeviceInfo finalInfo = deviceInfo;
		// The anonymous result reads finalInfo on each call rather than copying its fields, so it
		// reflects that object's current errorCode and resultText.
		DeviceResult result = new DeviceResult() {
			@Override
			public final int getErrorCode() {
				return finalInfo.errorCode;
			}

			@Override
			public final String getResultText() {
				return finalInfo.resultText;
			}
		};
		return result;
	}



}
