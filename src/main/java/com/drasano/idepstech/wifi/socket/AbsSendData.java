/*
 * Assembles one outgoing frame once, in the constructor, from parts each subclass supplies:
 * header, source/target bytes, length, message id, ask type, payload, and a checksum over the
 * length field through the payload.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.CheckUtil;
import com.torrelin.baselib.utils.ParseUtil;

public abstract class AbsSendData {

	private byte[] finalData;

	protected AbsSendData(byte[] boxData) {
		// Overrides run inside this constructor, before any subclass field is assigned, so they
		// must return constants.
		byte[] header = getHeader();
		byte[] srcDest = getSrcDest();

		byte msgId = getMsgId();
		byte askType = getAskType();
		// Counts the bytes after the length field, checksum included; a one-byte payload gives 4.
		byte[] length = ParseUtil.short2ByteArr((short) (3 + boxData.length));

		byte[] noFlag = ParseUtil.concatAll(length, new byte[] { msgId, askType }, boxData);
		byte checkNum = CheckUtil.getCheckCode(noFlag);
		// 最终组装成发送的数据格式
		finalData = ParseUtil.concatAll(header, srcDest, noFlag, new byte[] { checkNum });
	}

	public byte[] getBytes() {
		return finalData;
	}

	@Override
	public String toString() {
		return ParseUtil.byteToHexString(finalData);
	}

	protected abstract byte[] getHeader();

	protected abstract byte[] getSrcDest();

	protected abstract byte getMsgId();

	protected abstract byte getAskType();
}
