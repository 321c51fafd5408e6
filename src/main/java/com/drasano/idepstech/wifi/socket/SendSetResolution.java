/*
 * Builds a request with message id 2 and ask type 1 that carries a width and a height.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.ParseUtil;

public class SendSetResolution extends AbsSendData {

	public SendSetResolution(short width, short hight) {
		this(getBoxData(width, hight));
	}

	/**
	 * Width then height, two bytes each in ParseUtil's byte order; the four-byte payload makes the
	 * length field 7.
	 */
	private static byte[] getBoxData(short width, short hight) {
		byte[] widthArr = ParseUtil.short2ByteArr(width);
		byte[] hightArr = ParseUtil.short2ByteArr(hight);

		return ParseUtil.concatAll(widthArr, hightArr);
	}

	private SendSetResolution(byte[] boxData) {
		super(boxData);
	}

	@Override
	protected byte[] getHeader() {
		return CmdConstants.REQUEST_HEADER;
	}

	@Override
	protected byte[] getSrcDest() {
		return CmdConstants.APP_TO_ENDOSCOPE;
	}

	@Override
	protected byte getMsgId() {
		return 0x02;
	}

	@Override
	protected byte getAskType() {
		return 0x01;
	}
}
