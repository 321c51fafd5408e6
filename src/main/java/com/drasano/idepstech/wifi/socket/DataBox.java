/*
 * Collects received bytes and cuts them into frames. Each write appends to the buffer. The parser
 * then finds every two-byte request header, checks the length field and the checksum, and passes
 * each valid frame to the receiver. Bytes before a bad or overlapping header are dropped and the
 * parse starts over recursively, so one write can deliver several frames. The reader index stays
 * at 0, since every discard compacts the buffer, so the absolute indexes given to getByte equal
 * offsets into the unread data.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.CheckUtil;
import com.torrelin.baselib.utils.ParseUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;

//@formatter:off
/**
 *
 * APP发送数据的帧格式：
 *
 * 帧头（2） | 源id（1） | 目标id（1） | 长度（2） | 消息ID（1） | 请求类型 | 请求参数内容 | CRC校验
 *
 * APP接收对方发送数据的帧格式：
 *
 * 帧头（2） | 源id（1） | 目标id（1） | 长度（2） | 报文ID（1） | 数据 |  CRC校验
 *
 *
 *
 * @formatter:on
 */
public class DataBox {

	private ByteBuf buffer;
	private IDataReceiver receiver;

	public DataBox(IDataReceiver receiver) {
		// Starts at 2048 bytes. Unread data of 1536 bytes or more is dropped on the next write, as
		// the note beside the call says.
		buffer = Unpooled.buffer(1024 * 2);    // 预先申请1024*2的空间，如果接收的数据超过1024*1.5，则清空重新来
		this.receiver = receiver;
	}

	public synchronized void write(byte[] data) {
		if (buffer.readableBytes() >= 1536) {
			buffer.clear();
		}
		buffer.writeBytes(data);

		// 读取
		getCheckedData();
	}

	/**
	 * 找出符合条件的数据段，有则回调，否则返回null
	 */
	private synchronized byte[] getCheckedData() {
		ArrayList<Integer> headerIndexArray = getDataHeadIndex();
		if (headerIndexArray == null) {
			return null;
		}
		int headTotal = headerIndexArray.size();
		for (int i = 0; i < headTotal; i++) {
			int startIndex = headerIndexArray.get(i);// 从0开始
			if (headTotal > 1 && i < (headTotal - 1)) {// 说明后面还有"帧头 | 源id | 目标id"的数据段，需要和后面的帧头进行比较
				int deta = headerIndexArray.get(i + 1) - headerIndexArray.get(i);
				// Two headers 9 or fewer bytes apart cannot both start frames here; for example,
				// headers at 0 and 5 cause bytes 0 to 4 to be dropped.
				if (deta <= 9) {
					discardReadIndex(headerIndexArray.get(i + 1));
					return getCheckedData();
				}
			}
			// 先判断是否有长度字段：帧头（2） | 源id（1） | 目标id（1） | 长度（2） | 报文ID（1） | 数据 | CRC校验
			// 2+1+1+(2)
			byte[] readLengthArray = new byte[2];
			if (buffer.readableBytes() >= (startIndex + 6)) {
				readLengthArray[0] = buffer.getByte(startIndex + 4);
				readLengthArray[1] = buffer.getByte(startIndex + 5);
				short lengthTmp = ParseUtil.byteArr2short(readLengthArray);// 有效数据的长度a，带报文ID
				// A length of 1 or less, negatives included, leaves no room for a message id and
				// checksum, so only the two header bytes are dropped.
				if (lengthTmp <= 1) {
					discardReadIndex(startIndex + 2);
					headerIndexArray.clear();
					return getCheckedData();
				} else {
					if (headTotal >= 2 && i < headTotal - 1) {// 说明后面还有"帧头 | 源id | 目标id"的数据段，需要和后面的帧头进行比较
						// Example: a start of 0 and a length of 10 end the frame at 16; a next
						// header at 12 lies inside it, so the first 12 bytes are dropped.
						int deta = startIndex + lengthTmp + 6;// a+数据段的起始位置=起始位置+2+1+1+2+a+1,相当于加上len字段总长度
						if (deta > headerIndexArray.get(i + 1)) {// 说明下一段的长度和后面的数据段混在一起了，需要删除，这一段是错误的
							discardReadIndex(headerIndexArray.get(i + 1));
							headerIndexArray.clear();
							return getCheckedData();
						}
					}
				}

				// If the frame is not complete yet, nothing is dropped and the loop moves on; the
				// bytes wait for the next write.
				if (buffer.readableBytes() >= (startIndex + lengthTmp + 6)) {
					byte mayCheck[] = new byte[lengthTmp + 1];
					buffer.getBytes(startIndex + 4, mayCheck);
					// The checksum covers the length field through the last data byte, the same
					// span AbsSendData checks when sending.
					byte recValStart = CheckUtil.getCheckCode(mayCheck);
					byte recValReal = buffer.getByte(startIndex + lengthTmp + 5);
					if (recValStart == recValReal) {
						byte[] checkedData = new byte[lengthTmp + 6];
						buffer.getBytes(startIndex, checkedData);
						// The frame is removed before the receiver is called; that call runs on
						// the writing thread with this object's lock held.
						discardReadIndex(startIndex + checkedData.length);

						// 数据格式正确则回调
						receiver.onReceive(checkedData);
						return getCheckedData();
					} else {// 校验失败时移除帧头两字节数据
						discardReadIndex(startIndex + 2);
						return getCheckedData();
					}
				}

			}

		}

		return null;
	}

	/**
	 * 从装载数据的容器中，找出所有帧头的位置
	 */

	private synchronized ArrayList<Integer> getDataHeadIndex() {
		int total = buffer.readableBytes();
		// At least 10 readable bytes are needed before any parsing starts.
		if (!buffer.hasArray() || total <= 9) {
			return null;
		}

		ArrayList<Integer> startIndex = new ArrayList<>();
		for (int i = 0; i < total; i++) {
			byte frontTmp = buffer.getByte(i);
			if (frontTmp == CmdConstants.REQUEST_HEADER[0]) {
				if ((i < total - 1) && (buffer.getByte(i + 1) == CmdConstants.REQUEST_HEADER[1])) {
					int value = i;
					startIndex.add(value);
				}
			}
		}

		if (startIndex.size() <= 0) {
			startIndex.clear();
			startIndex = null;
		}
		return startIndex;
	}

	/**
	 * Drops everything before the given offset and compacts the buffer; an offset past the
	 * readable bytes is ignored.
	 */
	private void discardReadIndex(int startIndex) {
		if (buffer.hasArray() && buffer.readableBytes() >= startIndex) {
			buffer.readerIndex(startIndex);
			buffer.discardReadBytes();
		}
	}

	@Override
	public String toString() {
		// Prints the whole backing array, including bytes outside the unread region.
		return ParseUtil.byteToHexString(buffer.array());
	}

	public interface IDataReceiver {
		void onReceive(byte[] data);
	}
}
