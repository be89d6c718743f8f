package com.belrenex.screenshort.mirror;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 标记数据
 * 
 */
public class FlagData implements Serializable {

	/** 序列化ID */
	private static final long serialVersionUID = 3438336903327144896L;

	/** 头部长度 */
	private static final int HEAD_LENGTH = 4;

	/** 数据 */
	private byte[] data;

	/** 数据偏移 */
	private int offset = 0;

	/** 数据长度 */
	private int length;

	/**
	 * 构造器
	 * 
	 * @param _data
	 *            --- 要标记的数据
	 * @param _offset
	 *            --- 偏移
	 * @param _length
	 *            --- 长度
	 */
	public FlagData(byte[] _data, int _offset, int _length) {
		// Only the array is checked. Offset and length are stored as given, and the getters read
		// fixed widths from offset, so the array must hold 2, 4 or 8 bytes past it.
		if (null == _data) {
			throw new NullPointerException("FlagData.data is null.");
		}

		this.offset = _offset;
		this.length = _length;
		this.data = _data;
	}

	public FlagData(byte[] bytes) {
		// A null array throws NullPointerException on bytes.length before the check in the main
		// constructor runs.
		this(bytes, 0, bytes.length);
	}

	/**
	 * 获取数据数据标记--integer
	 * 
	 * @throws IOException
	 */
	public int getInteger() throws IOException {
		int v1 = (data[offset + 3] & 0xFF) | (data[offset + 2] & 0xFF) << 8
				| (data[offset + 1] & 0xFF) << 16
				| (data[offset] & 0xFF) << 24;

		return v1;
	}

	/**
	 * 获取数据数据标记--long
	 * 
	 * @throws IOException
	 */
	public long getLong() throws IOException {
		int v1 = (data[offset + 7] & 0xFF) | (data[offset + 6] & 0xFF) << 8
				| (data[offset + 5] & 0xFF) << 16
				| (data[offset + 4] & 0xFF) << 24;

		int v2 = (data[offset + 3] & 0xFF) | (data[offset + 2] & 0xFF) << 8
				| (data[offset + 1] & 0xFF) << 16
				| (data[offset] & 0xFF) << 24;

		// The low half is masked with 0xFFFFFFFFL so a negative v1 does not sign-extend into the
		// high 32 bits.
		long v = ((long) v2 << 32) | (v1 & 0xFFFFFFFFL);

		return v;
	}

	/**
	 * 获取数据数据标记--short
	 * 
	 * @throws IOException
	 */
	public short getShort() throws IOException {
		short v = (short) ((data[offset + 1] & 0xFF) | (data[offset] & 0xFF) << 8);
		return v;
	}

	/**
	 * 获取数据数据标记--float
	 * 
	 * @throws IOException
	 */
	public float getFloat() throws IOException {
		int v = (data[offset + 3] & 0xFF) | (data[offset + 2] & 0xFF) << 8
				| (data[offset + 1] & 0xFF) << 16
				| (data[offset] & 0xFF) << 24;

		float f = Float.intBitsToFloat(v);

		return f;
	}

	/**
	 * 获取数据数据标记--double
	 * 
	 * @throws IOException
	 */
	public double getDouble() throws IOException {
		int v1 = (data[offset + 7] & 0xFF) | (data[offset + 6] & 0xFF) << 8
				| (data[offset + 5] & 0xFF) << 16
				| (data[offset + 4] & 0xFF) << 24;

		int v2 = (data[offset + 3] & 0xFF) | (data[offset + 2] & 0xFF) << 8
				| (data[offset + 1] & 0xFF) << 16
				| (data[offset] & 0xFF) << 24;

		long v = ((long) v2 << 32) | (v1 & 0xFFFFFFFFL);

		return Double.longBitsToDouble(v);
	}

	/**
	 * 获取数据数据标记--boolean
	 * 
	 * @throws IOException
	 */
	public boolean getBoolean() throws IOException {
		return data[offset] == (byte) 1;
	}

	/**
	 * 获取数据数据标记--String
	 * 
	 * @throws IOException
	 */
	public String getUTF8String() throws IOException {
		return new String(data, offset, length, "utf-8");
	}

	/**
	 * 获取数据数据标记--Bytes
	 * 
	 * @throws IOException
	 */
	public byte[] getBytes() throws IOException {
		// Returns the marked bytes from offset. When they are the whole backing array, that array
		// itself is returned, not a copy, so changes by the caller are seen by this object.
		return offset == 0 && length == data.length ? data
				: Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * 获取数据数据标记--byte
	 * 
	 * @throws IOException
	 */
	public byte getByte() throws IOException {
		return data[offset];
	}

	/**
	 * 获取字节数组
	 * 
	 * @return
	 */
	public byte[] toBytes() {
		// Output is a 4-byte big-endian length, then length bytes taken from offset. Length 3
		// gives 00 00 00 03 followed by the three bytes.
		byte[] bytes = new byte[length + HEAD_LENGTH];

		bytes[0] = (byte) ((length >> 24) & 0xFF);
		bytes[1] = (byte) ((length >> 16) & 0xFF);
		bytes[2] = (byte) ((length >> 8) & 0xFF);
		bytes[3] = (byte) (length & 0xFF);

		System.arraycopy(data, offset, bytes, HEAD_LENGTH, length);

		return bytes;
	}

	/**
	 * 写入数据标记--int
	 * 
	 * @param value
	 * @return
	 */
	public static FlagData writeInteger(int value) {
		byte[] data = new byte[] { (byte) (value >> 24),
				(byte) (value >> 16), (byte) (value >> 8), (byte) value };
		return new FlagData(data);
	}

	/**
	 * 写入数据标记--long
	 * 
	 * @param value
	 * @return
	 */
	public static FlagData writeLong(long value) {
		byte[] data = new byte[] { (byte) (value >> 56),
				(byte) (value >> 48), (byte) (value >> 40),
				(byte) (value >> 32), (byte) (value >> 24),
				(byte) (value >> 16), (byte) (value >> 8), (byte) value };
		return new FlagData(data);
	}

	/**
	 * 写入数据标记--short
	 * 
	 * @param value
	 * @return
	 */
	public static FlagData writeShort(short value) {
		byte[] data = new byte[] { (byte) (value >> 8), (byte) value };
		return new FlagData(data);
	}

	/**
	 * 写入数据标记--float
	 * 
	 * @param value
	 * @return
	 */
	public static FlagData writeFloat(float value) {
		int v = Float.floatToIntBits(value);
		byte[] data = new byte[] { (byte) (v >> 24), (byte) (v >> 16),
				(byte) (v >> 8), (byte) v };
		return new FlagData(data);
	}

	/**
	 * 写入数据标记--double
	 * 
	 * @param value
	 * @return
	 */
	public static FlagData writeDouble(double value) {
		long v = Double.doubleToLongBits(value);

		byte[] data = new byte[] { (byte) (v >> 56), (byte) (v >> 48),
				(byte) (v >> 40), (byte) (v >> 32), (byte) (v >> 24),
				(byte) (v >> 16), (byte) (v >> 8), (byte) v };
		return new FlagData(data);
	}

	/**
	 * 写入数据标记--boolean
	 * 
	 * @param value
	 * @return
	 */
	public static FlagData writeBoolean(boolean value) {
		byte[] data = new byte[] { (byte) (value ? 1 : 0) };
		return new FlagData(data);
	}

	/**
	 * 写入数据标记--String
	 * 
	 * @param value
	 * @return
	 */
	public static FlagData writeUTF8String(String value) {
		byte[] data = null;
		try {
			data = value.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// If encoding failed, data would stay null and the constructor would throw
		// NullPointerException. UTF-8 is always available in Java, so this does not arise.
		return new FlagData(data);
	}

	/**
	 * 写入数据标记--Bytes
	 * 
	 * @param values
	 * @return
	 */
	public static FlagData writeBytes(byte[] values) {
		// Wraps the caller's array without copying it; toBytes copies it out.
		return new FlagData(values);
	}

	/**
	 * 写入数据标记--byte
	 * 
	 * @param value
	 * @return
	 */
	public static FlagData writeByte(byte value) {
		byte[] data = new byte[] { value };
		return new FlagData(data);
	}

	/**
	 * 通过存有全部标记的字节数组构造标记数据
	 * 
	 * @param bytes
	 *            --- 存有全部标记的字节数组
	 */
	public static FlagData createBytes(byte[] bytes) throws IOException {
		// The 4-byte header is required; a frame whose payload is empty is just the header.
		if (null == bytes || bytes.length < HEAD_LENGTH) {
			throw new IOException("the error byte arrary.");
		}

		int valueLength = ((bytes[3] & 0xFF) | (bytes[2] & 0xFF) << 8
				| (bytes[1] & 0xFF) << 16 | (bytes[0] & 0xFF) << 24);

		// The result shares the given array, and the payload starts at offset 4.
		return new FlagData(bytes, HEAD_LENGTH, valueLength);
	}
}
