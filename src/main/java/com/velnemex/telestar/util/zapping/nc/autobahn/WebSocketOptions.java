package com.velnemex.telestar.util.zapping.nc.autobahn;

public class WebSocketOptions {

	private boolean mVerifyCertificateAuthority = true;

	/**
	 * With false, a wss server's certificate is accepted whoever signed it.
	 */
	public void setVerifyCertificateAuthority(boolean verify) {
		mVerifyCertificateAuthority = verify;
	}

	public boolean getVerifyCertificateAuthority() {
		return mVerifyCertificateAuthority;
	}
}
