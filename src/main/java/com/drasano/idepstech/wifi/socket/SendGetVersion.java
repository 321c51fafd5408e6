/*
 * Builds a request with message id 1, ask type 1 and a fixed payload of three zero bytes.
 */
package com.drasano.idepstech.wifi.socket;

/**
 * 获取固件版本号
 */
public class SendGetVersion extends AbsSendData {

	public SendGetVersion() {
		this(null);
	}

	/**
	 * The payload is fixed here whatever is passed, so the length field is 6.
	 */
	private SendGetVersion(byte[] boxData) {
		super(new byte[] { 0, 0, 0 });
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
		return 0x01;
	}

	@Override
	protected byte getAskType() {
		return 0x01;
	}
}
