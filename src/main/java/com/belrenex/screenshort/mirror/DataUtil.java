package com.belrenex.screenshort.mirror;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 数据转化类
 * 
 */
public class DataUtil {

	/** 最大的数组长度值(100M) */
	private static final int MAX_ARRAY_VALUE = 100 * 1024 * 1024;

	/**
	 * Shared by every caller in the process. writeToBuffer and readString(StringBuffer) must see
	 * the same value, so changing it between writing and reading a buffer breaks parsing.
	 */
	private static String separator = "\n";

	public static String getSeparator() {
		return separator;
	}

	public static void setSeparator(String separator) {
		DataUtil.separator = separator;
	}

	public static void writeIntToStream(OutputStream os, int a)
			throws IOException {
		byte[] bytes = new byte[4];
		bytes[3] = (byte) (a & 0xff);
		bytes[2] = (byte) ((a >> 8) & 0xff);
		bytes[1] = (byte) ((a >> 16) & 0xff);
		bytes[0] = (byte) ((a >> 24) & 0xff);
		os.write(bytes);
	}

	/**
	 * Reads until buffer is full or the stream ends, so data that arrives in several chunks reads
	 * whole; returns the number of bytes read.
	 */
	private static int readFully(InputStream is, byte[] buffer) throws IOException {
		int readLen = 0, n;
		while (readLen < buffer.length
				&& (n = is.read(buffer, readLen, buffer.length - readLen)) > 0) {
			readLen += n;
		}
		return readLen;
	}

	/**
	 * Throws only if the stream ends before 4 bytes have been read.
	 */
	public static int readIntFromStream(InputStream is) throws IOException {
		byte[] buffer = new byte[4];
		int readLen = readFully(is, buffer);
		if (readLen < 4) {
			throw new IOException("Read int error,the int length < 4");
		}
		// Each byte is masked with 0xFF because Java bytes are signed. Byte 0x80 would otherwise
		// widen to 0xFFFFFF80 and overwrite the higher bytes.
		return ((buffer[3] & 0xFF) | (buffer[2] & 0xFF) << 8
				| (buffer[1] & 0xFF) << 16 | (buffer[0] & 0xFF) << 24);
	}

	public static void writeLongToStream(OutputStream os, long a)
			throws IOException {
		byte[] bytes = new byte[8];
		bytes[7] = (byte) (a & 0xff);
		bytes[6] = (byte) ((a >> 8) & 0xff);
		bytes[5] = (byte) ((a >> 16) & 0xff);
		bytes[4] = (byte) ((a >> 24) & 0xff);
		bytes[3] = (byte) ((a >> 32) & 0xff);
		bytes[2] = (byte) ((a >> 40) & 0xff);
		bytes[1] = (byte) ((a >> 48) & 0xff);
		bytes[0] = (byte) ((a >> 56) & 0xff);
		os.write(bytes);
	}

	public static long readLongFromStream(InputStream is) throws IOException {
		byte[] buffer = new byte[8];
		int readLen = readFully(is, buffer);
		if (readLen < 8) {
			throw new IOException("Read long error,the long length < 4");
		}
		// Each byte is cast to long before shifting. An int shift distance is taken modulo 32, so
		// an int shifted by 32 would not move at all.
		return ((buffer[7] & 0xFF)
				| ((long) (buffer[6] & 0xFF) << 8)
				| ((long) (buffer[5] & 0xFF) << 16)
				| ((long) (buffer[4] & 0xFF) << 24)
				| ((long) (buffer[3] & 0xFF) << 32)
				| ((long) (buffer[2] & 0xFF) << 40)
				| ((long) (buffer[1] & 0xFF) << 48) | ((long) (buffer[0] & 0xFF) << 56));
	}

	public static void writeShortToStream(OutputStream os, short a)
			throws IOException {
		byte[] bytes = new byte[2];
		bytes[1] = (byte) a;
		bytes[0] = (byte) (a >> 8);
		os.write(bytes);
	}

	public static short readShortFromStream(InputStream is) throws IOException {
		byte[] buffer = new byte[2];
		int readLen = readFully(is, buffer);
		if (readLen < 2) {
			throw new IOException("Read short error,the int length < 2");
		}
		return (short) ((buffer[1] & 0xFF) | (buffer[0] & 0xFF) << 8);
	}

	/**
	 * 向流中写入int类型
	 * 
	 * @param out
	 *            -- 流
	 * @param value
	 *            -- 值
	 * @throws IOException
	 */
	public static void writeInt(OutputStream out, int value) throws IOException {
		// Writes a 4-byte big-endian length, then the value bytes, which is the format the read*
		// methods below expect. writeInt(out, 258) emits 00 00 00 04 00 00 01 02.
		if (null == out) {
			throw new IOException("the output stream is null.");
		}

		out.write(FlagData.writeInteger(value).toBytes());
	}

	public static void writeShort(OutputStream out, short value)
			throws IOException {
		if (null == out) {
			throw new IOException("the output stream is null.");
		}

		out.write(FlagData.writeShort(value).toBytes());
	}

	/**
	 * 向流中写入long类型
	 * 
	 * @param out
	 *            -- 流
	 * @param value
	 *            -- 值
	 * @throws IOException
	 */
	public static void writeLong(OutputStream out, long value)
			throws IOException {
		if (null == out) {
			throw new IOException("the output stream is null.");
		}

		out.write(FlagData.writeLong(value).toBytes());
	}

	/**
	 * 向流中写入double类型
	 * 
	 * @param out
	 *            -- 流
	 * @param value
	 *            -- 值
	 * @throws IOException
	 */
	public static void writeDouble(OutputStream out, double value)
			throws IOException {
		if (null == out) {
			throw new IOException("the output stream is null.");
		}

		out.write(FlagData.writeDouble(value).toBytes());
	}

	/**
	 * 向流中写入float类型
	 * 
	 * @param out
	 *            -- 流
	 * @param value
	 *            -- 值
	 * @throws IOException
	 */
	public static void writeFloat(OutputStream out, float value)
			throws IOException {
		if (null == out) {
			throw new IOException("the output stream is null.");
		}

		out.write(FlagData.writeFloat(value).toBytes());
	}

	/**
	 * 向流中写入无标识类型的字符串
	 * 
	 * @param out
	 *            -- 流
	 * @param value
	 *            -- 值
	 * @throws IOException
	 */
	public static void writeString(OutputStream out, String value)
			throws IOException {
		if (null == out) {
			throw new IOException("the output stream is null.");
		}

		// A null string is sent as length 0 and read back as "", so null does not survive the
		// round trip.
		out.write(FlagData.writeUTF8String(
				null == value ? "" : value).toBytes());
	}

	/**
	 * 向流中写入byte类型
	 * 
	 * @param out
	 *            -- 流
	 * @param value
	 *            -- 值
	 * @throws IOException
	 */
	public static void writeBytes(OutputStream out, byte[] value)
			throws IOException {
		if (null == out) {
			throw new IOException("the output stream is null.");
		}

		// Null is written as an empty array, header 00 00 00 00 with no payload.
		out.write(FlagData.writeBytes(
				null == value ? new byte[0] : value).toBytes());
	}

	/**
	 * 读取一个长度 在流操作之前
	 * 
	 * @param is
	 *            -- 输入流
	 * @return
	 * @throws IOException
	 */
	private static int readLength(InputStream is) throws IOException {
		// The prefix counts payload bytes only, not these 4 header bytes.
		byte[] dataBuffer = new byte[4];
		if (readFully(is, dataBuffer) != 4) {
			throw new IOException("DataUtil.getLength error.");
		}

		return ((dataBuffer[3] & 0xFF) | (dataBuffer[2] & 0xFF) << 8
				| (dataBuffer[1] & 0xFF) << 16 | (dataBuffer[0] & 0xFF) << 24);
	}

	private static byte[] readData(InputStream is, int length)
			throws IOException {
		// A prefix with the top bit set decodes as negative; FF FF FF FF gives -1.
		if (length < 0) {
			throw new IOException("the message format is error.");
		}

		// Checked before allocation, so a length prefix cannot request more than 104857600 bytes
		// (100 MB).
		if (length > MAX_ARRAY_VALUE) {
			throw new IOException("The data length than more "
					+ MAX_ARRAY_VALUE);
		}

		byte[] data = new byte[length];
		// Reads on while the stream delivers the payload in several chunks; readedLen is less than
		// length only if the stream ends first.
		int readedLen = readFully(is, data);

		if (readedLen != length) {
			throw new IOException("the message format is error.");
		}
		return data;
	}

	/**
	 * 从流中读取int类型
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static int readInt(InputStream is) throws IOException {
		if (null == is) {
			throw new NullPointerException("input stream is null!");
		}

		int length = readLength(is);

		// Only an upper bound is enforced here. The payload is decoded by FlagData.getInteger,
		// which reads four bytes from it.
		if (length > 4) {
			throw new IOException("Invalid int data.");
		}

		return new FlagData(readData(is, length)).getInteger();
	}

	/**
	 * 从流中读取short类型
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static short readShort(InputStream is) throws IOException {
		if (null == is) {
			throw new NullPointerException("input stream is null!");
		}

		final int length = readLength(is);

		if (length > 2) {
			throw new IOException("Invalid short data.");
		}

		return new FlagData(readData(is, length)).getShort();
	}

	/**
	 * 从流中读取long类型
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static long readLong(InputStream is) throws IOException {
		if (null == is) {
			throw new NullPointerException("input stream is null!");
		}

		int length = readLength(is);

		if (length > 8) {
			throw new IOException("Invalid long data.");
		}

		return new FlagData(readData(is, length)).getLong();
	}

	/**
	 * 从流中读取double类型
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static double readDouble(InputStream is) throws IOException {
		if (null == is) {
			throw new NullPointerException("input stream is null!");
		}

		final int length = readLength(is);

		if (length > 8) {
			throw new IOException("Invalid double data.");
		}

		return new FlagData(readData(is, length)).getDouble();
	}

	/**
	 * 从流中读取float类型
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static float readFloat(InputStream is) throws IOException {
		if (null == is) {
			throw new NullPointerException("input stream is null!");
		}

		final int length = readLength(is);

		if (length > 4) {
			throw new IOException("Invalid float data.");
		}

		return new FlagData(readData(is, length)).getFloat();
	}

	/**
	 * 从流中读取String类型
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static String readString(InputStream is) throws IOException {
		if (null == is) {
			throw new NullPointerException("input stream is null!");
		}

		final int length = readLength(is);

		if (length > MAX_ARRAY_VALUE) {
			throw new IOException("The data length than more "
					+ MAX_ARRAY_VALUE);
		}

		// Zero or negative lengths return "" without reading any payload bytes.
		return length > 0 ? new FlagData(readData(is, length)).getUTF8String()
				: "";
	}

	/**
	 * 从流中读取byte类型
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static byte[] readBytes(InputStream is) throws IOException {
		if (null == is) {
			throw new NullPointerException("input stream is null!");
		}

		final int length = readLength(is);

		if (length > MAX_ARRAY_VALUE) {
			throw new IOException("The data length than more "
					+ MAX_ARRAY_VALUE);
		}

		// A zero length yields an empty array without calling readData. Negative lengths still
		// reach readData and throw.
		return new FlagData(length == 0 ? new byte[0] : readData(is, length))
				.getBytes();
	}

	/**
	 * 从流中读取boolean类型
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static boolean readBoolean(InputStream is) throws IOException {
		if (null == is) {
			throw new NullPointerException("input stream is null!");
		}

		final int length = readLength(is);

		if (length > 1) {
			throw new IOException("Invalid boolean value.");
		}

		return new FlagData(readData(is, length)).getBoolean();
	}

	/**
	 * 向字节数组指定位置写入一个int
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeInteger(byte[] bytes, int start, int value) {
		// The caller must leave 4 bytes from start. No bounds are checked here, so a short array
		// throws ArrayIndexOutOfBoundsException.
		bytes[start] = (byte) (value >> 24);
		bytes[start + 1] = (byte) (value >> 16);
		bytes[start + 2] = (byte) (value >> 8);
		bytes[start + 3] = (byte) value;

	}

	/**
	 * 向字节数组指定位置写入一个long
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeLong(byte[] bytes, int start, long value) {
		bytes[start] = (byte) (value >> 56);
		bytes[start + 1] = (byte) (value >> 48);
		bytes[start + 2] = (byte) (value >> 40);
		bytes[start + 3] = (byte) (value >> 32);
		bytes[start + 4] = (byte) (value >> 24);
		bytes[start + 5] = (byte) (value >> 16);
		bytes[start + 6] = (byte) (value >> 8);
		bytes[start + 7] = (byte) value;
	}

	/**
	 * 向字节数组指定位置写入一个short
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeShort(byte[] bytes, int start, short value) {
		bytes[start] = (byte) (value >> 8);
		bytes[start + 1] = (byte) value;
	}

	/**
	 * 向字节数组指定位置写入一个float
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeFloat(byte[] bytes, int start, float value) {
		int v = Float.floatToIntBits(value);
		bytes[start] = (byte) (v >> 24);
		bytes[start + 1] = (byte) (v >> 16);
		bytes[start + 2] = (byte) (v >> 8);
		bytes[start + 3] = (byte) v;

	}

	/**
	 * 向字节数组指定位置写入一个double
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeDouble(byte[] bytes, int start, double value) {
		long v = Double.doubleToLongBits(value);
		bytes[start] = (byte) (v >> 56);
		bytes[start + 1] = (byte) (v >> 48);
		bytes[start + 2] = (byte) (v >> 40);
		bytes[start + 3] = (byte) (v >> 32);
		bytes[start + 4] = (byte) (v >> 24);
		bytes[start + 5] = (byte) (v >> 16);
		bytes[start + 6] = (byte) (v >> 8);
		bytes[start + 7] = (byte) v;
	}

	/**
	 * 向字节数组指定位置写入一个boolean
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeBoolean(byte[] bytes, int start, boolean value) {
		bytes[start] = value ? (byte) 1 : 0;
	}

	/**
	 * 向字节数组指定位置写入一个byte
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeByte(byte[] bytes, int start, byte value) {
		bytes[start] = value;
	}

	/**
	 * 向字节数组指定位置写入多个byte
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeBytes(byte[] bytes, int start, byte[] value) {
		System.arraycopy(value, 0, bytes, start, value.length);
	}

	/**
	 * 向字节数组指定位置写入一个char
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeChar(byte[] bytes, int start, char value) {
		// Keeps only the low 8 bits, so only chars up to 0xFF come back unchanged from readChar.
		bytes[start] = (byte) value;
	}

	/**
	 * 向字节数组指定位置写入一个字符串
	 * 
	 * @param bytes
	 * @param start
	 * @param value
	 */
	public static void writeString(byte[] bytes, int start, String value) {
		try {
			// The caller must size bytes for the UTF-8 length, which can exceed value.length():
			// "中" takes 3 bytes. No byte count is written, so the reader must know it.
			writeBytes(bytes, start, value.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			/** 数据编码过程中出现错误后，不做任何处理 */
		}
	}

	/**
	 * 从字节数组指定位置读取int
	 * 
	 * @param buf
	 * @param start
	 * @return
	 */
	public static int readInteger(byte[] buf, int start) {
		int v = (buf[start + 3] & 0xFF) | (buf[start + 2] & 0xFF) << 8
				| (buf[start + 1] & 0xFF) << 16 | (buf[start] & 0xFF) << 24;

		return v;
	}

	/**
	 * 从字节数组指定位置读取long
	 * 
	 * @param buf
	 * @param start
	 * @return
	 */
	public static long readLong(byte[] buf, int start) {
		// Built from two 32-bit halves. The low half is masked with 0xFFFFFFFFL because a negative
		// int would otherwise sign-extend and set all 32 high bits.
		int low = (buf[start + 7] & 0xFF) | (buf[start + 6] & 0xFF) << 8
				| (buf[start + 5] & 0xFF) << 16 | (buf[start + 4] & 0xFF) << 24;

		int high = (buf[start + 3] & 0xFF) | (buf[start + 2] & 0xFF) << 8
				| (buf[start + 1] & 0xFF) << 16 | (buf[start] & 0xFF) << 24;

		/** 高位 */
		long v = ((long) high << 32) | (low & 0xFFFFFFFFL);
		return v;
	}

	/**
	 * 从字节数组指定位置读取short
	 * 
	 * @param buf
	 * @param start
	 * @return
	 */
	public static short readShort(byte[] buf, int start) {
		short v = (short) ((buf[start + 1] & 0xFF) | (buf[start] & 0xFF) << 8);
		return v;
	}

	/**
	 * 从字节数组指定位置读取float
	 * 
	 * @param buf
	 * @param start
	 * @return
	 */
	public static float readFloat(byte[] buf, int start) {
		int v = (buf[start + 3] & 0xFF) | (buf[start + 2] & 0xFF) << 8
				| (buf[start + 1] & 0xFF) << 16 | (buf[start] & 0xFF) << 24;

		return Float.intBitsToFloat(v);
	}

	/**
	 * 从字节数组指定位置读取double
	 * 
	 * @param buf
	 * @param start
	 * @return
	 */
	public static double readDouble(byte[] buf, int start) {
		int low = (buf[start + 7] & 0xFF) | (buf[start + 6] & 0xFF) << 8
				| (buf[start + 5] & 0xFF) << 16 | (buf[start + 4] & 0xFF) << 24;

		int high = (buf[start + 3] & 0xFF) | (buf[start + 2] & 0xFF) << 8
				| (buf[start + 1] & 0xFF) << 16 | (buf[start] & 0xFF) << 24;

		/** 高位 */
		long v = ((long) high << 32) | (low & 0xFFFFFFFFL);

		return Double.longBitsToDouble(v);
	}

	/**
	 * 从字节数组指定位置读取boolean
	 * 
	 * @param bytes
	 * @param start
	 * @return
	 */
	public static boolean readBoolean(byte[] bytes, int start) {
		// Only byte 1 counts as true; every other value reads as false.
		return (bytes[start] == (byte) 1);
	}

	/**
	 * 从字节数组指定位置读取byte
	 * 
	 * @param bytes
	 * @param start
	 * @return
	 */
	public static byte readByte(byte[] bytes, int start) {
		return bytes[start];
	}

	/**
	 * 从字节数组指定位置读取bytes
	 * 
	 * @param value
	 * @param start
	 * @param length
	 * @return
	 */
	public static byte[] readBytes(byte[] value, int start, int length) {
		byte[] outs = new byte[length];
		System.arraycopy(value, start, outs, 0, length);
		return outs;
	}

	/**
	 * 从字节数组指定位置读取char
	 * 
	 * @param bytes
	 * @param start
	 * @return
	 */
	public static char readChar(byte[] bytes, int start) {
		return (char) (readByte(bytes, start) & 0xFF);
	}

	/**
	 * 从字节数组指定位置读取字符串
	 * 
	 * @param value
	 * @param start
	 * @param length
	 * @return
	 */
	public static String readString(byte[] value, int start, int length) {
		byte[] cs = readBytes(value, start, length);
		String s = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch does not leave s
			// null.
			s = new String(cs, "utf-8");
		} catch (UnsupportedEncodingException e) {
			/* 数据转化过程中出现错误后，不做任何处理 */
		}

		return s;
	}

	/**
	 * 写入到String Buffer中
	 * 
	 * @param sb
	 * @param value
	 */
	public static void writeToBuffer(StringBuffer sb, Object value) {
		// The separator goes between values, never before the first; appending 1 then 2 gives
		// "1\n2".
		if (sb.length() > 0) {
			sb.append(separator);
		}

		sb.append(value);
	}

	/**
	 * 写入stream
	 * 
	 * @param out
	 * @param sb
	 * @throws IOException
	 */
	public static void writeBuffer(OutputStream out, StringBuffer sb)
			throws IOException {
		// A null buffer writes nothing at all, not even a length prefix.
		if (null == sb) {
			return;
		}

		writeString(out, sb.toString());
	}

	/**
	 * 从流中读取String Buffer
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static StringBuffer readStringBuffer(InputStream is)
			throws IOException {
		return new StringBuffer(readString(is));
	}

	/**
	 * 读取string 并改变buffer
	 * 
	 * @param sb
	 * @return
	 */
	public static String readString(StringBuffer sb) {
		// Takes the text before the first separator and keeps the rest, so "1\n2\n" yields "1" and
		// leaves "2\n". The last value written by writeToBuffer has no separator after it, so with
		// none left the whole rest is the value.
		int pos = sb.indexOf(separator);

		String s = pos < 0 ? sb.toString() : sb.substring(0, pos);

		String s1 = pos < 0 ? "" : sb.substring(pos + separator.length());

		sb.replace(0, sb.length(), s1);
		return s;
	}

	public static int readInt(StringBuffer sb) {
		return Integer.parseInt(readString(sb));
	}

	public static long readLong(StringBuffer sb) {
		return Long.parseLong(readString(sb));
	}

	public static short readShort(StringBuffer sb) {
		return Short.parseShort(readString(sb));
	}

	public static double readDouble(StringBuffer sb) {
		return Double.parseDouble(readString(sb));
	}

	public static float readFloat(StringBuffer sb) {
		return Float.parseFloat(readString(sb));
	}

	public static char readChar(StringBuffer sb) {
		// Chars are expected as decimal codes, so "65" reads back as 'A'.
		return (char) readInt(sb);
	}

	public static boolean readBoolean(StringBuffer sb) {
		// parseBoolean returns true only for "true" in any case. Any other text is false.
		return Boolean.parseBoolean(readString(sb));
	}

	// Splits on a literal delimiter (no regular expressions)
	public static String[] split(String string, String delimiter) {
		if (string == null)
			return null;
		int _length = string.length();
		if (delimiter == null || delimiter.length() == 0) {
			return new String[] { string };
		}
		int _dLength = delimiter.length();
		int _pos = 0, _end;
		int _count = 0;
		// This first pass only counts matches, so the result array can be sized exactly before the
		// second pass fills it.
		while ((_end = string.indexOf(delimiter, _pos)) != -1) {
			++_count;
			// Matches do not overlap: split("aaa", "aa") gives ["", "a"].
			_pos = _end + _dLength;
		}
		String[] _result = new String[_count + 1];
		_pos = _count = 0;
		while ((_end = string.indexOf(delimiter, _pos)) != -1) {
			_result[_count++] = string.substring(_pos, _end);
			_pos = _end + _dLength;
		}
		// Text after the last delimiter is always added, so trailing delimiters give empty strings
		// that String.split would drop. split("a,,b,", ",") gives ["a", "", "b", ""].
		_result[_count] = string.substring(_pos, _length);
		return _result;
	}

	// Joins the elements with the delimiter
	public static final String join(String delimiter, Iterable<?> array) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object element : array) {
			// The delimiter goes before every element but the first, so empty elements keep their
			// place: join(",", ["", "b"]) gives ",b".
			if (!first)
				sb.append(delimiter);
			first = false;
			sb.append(element);
		}
		return sb.toString();
	}

	/**
	 * 读取数据的长度
	 * 
	 * @param is
	 *            --- 输入流
	 * @return
	 * @throws IOException
	 */
	public static int readIntData(InputStream is) throws IOException {
		// A bare 4-byte big-endian int, read as readLength reads it.
		byte[] dataBuffer = new byte[4];
		if (readFully(is, dataBuffer) != 4) {
			throw new IOException("DataUtil.getLength error.");
		}

		return ((dataBuffer[3] & 0xFF) | (dataBuffer[2] & 0xFF) << 8
				| (dataBuffer[1] & 0xFF) << 16 | (dataBuffer[0] & 0xFF) << 24);
	}

	/**
	 * Same bytes as writeIntToStream, returned instead of written.
	 */
	public static byte[] intToBytes(int v) {
		byte[] buffer = new byte[4];
		buffer[3] = (byte) (v & 0xff);
		buffer[2] = (byte) ((v >> 8) & 0xff);
		buffer[1] = (byte) ((v >> 16) & 0xff);
		buffer[0] = (byte) ((v >> 24) & 0xff);
		return buffer;
	}

	public static byte[] longToBytes(long v) {
		byte[] buffer = new byte[8];
		buffer[7] = (byte) (v & 0xff);
		buffer[6] = (byte) ((v >> 8) & 0xff);
		buffer[5] = (byte) ((v >> 16) & 0xff);
		buffer[4] = (byte) ((v >> 24) & 0xff);
		buffer[3] = (byte) ((v >> 32) & 0xff);
		buffer[2] = (byte) ((v >> 40) & 0xff);
		buffer[1] = (byte) ((v >> 48) & 0xff);
		buffer[0] = (byte) ((v >> 56) & 0xff);
		return buffer;
	}

}
