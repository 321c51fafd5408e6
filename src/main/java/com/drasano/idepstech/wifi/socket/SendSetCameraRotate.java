/*
 * Builds a request with message id 3 and ask type 1 whose one-byte payload encodes a rotation
 * angle.
 */
package com.drasano.idepstech.wifi.socket;

public class SendSetCameraRotate extends AbsSendData {
	/**
	 * 设置相机自适应翻转角度
	 *
	 * @param angle
	 *            角度，90/180/270分别转换为1/2/3，其他值转换为0即表示不进行旋转
	 */
	public SendSetCameraRotate(int angle) {
		this(getBoxData(angle));
	}

	/**
	 * Only exact matches count: 180 gives 2, while 45, -90 or 450 give 0. The one-byte payload
	 * makes the length field 4.
	 */
	private static byte[] getBoxData(int angle) {
		byte angleValue = 0; // 0即表示不进行旋转
		if (angle == 90) {
			angleValue = 1;
		} else if (angle == 180) {
			angleValue = 2;
		} else if (angle == 270) {
			angleValue = 3;
		}
		byte[] anglesByte = new byte[] { angleValue };
		return anglesByte;
	}

	private SendSetCameraRotate(byte[] boxData) {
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
		return 0x03;
	}

	@Override
	protected byte getAskType() {
		return 0x01;
	}
}
