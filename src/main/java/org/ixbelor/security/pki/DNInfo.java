package org.ixbelor.security.pki;

/**
 * @description:CertDN information
 */
public class DNInfo {
	private String EMail = null;

	private String CN = null;

	private String O = null;

	private String OU = null;

	private String L = null;

	private String S = null;

	private String C = null;

	public void setEMail(String EMail) {
		this.EMail = EMail;
	}

	public String getEMail() {
		return EMail;
	}

	public void setCN(String CN) {
		this.CN = CN;
	}

	public String getCN() {
		return CN;
	}

	public void setOU(String OU) {
		this.OU = OU;
	}

	public String getOU() {
		return OU;
	}

	public void setO(String O) {
		this.O = O;
	}

	public String getO() {
		return O;
	}

	public void setL(String L) {
		this.L = L;
	}

	public String getL() {
		return L;
	}

	public void setS(String S) {
		this.S = S;
	}

	public String getS() {
		return S;
	}

	public void setC(String C) {
		this.C = C;
	}

	public String getC() {
		return C;
	}

	public String getDN() {
		StringBuffer sb = new StringBuffer();
		if (EMail != null) {
			sb.append(new StringBuffer("E=").append(EMail).toString());
		}
		if (CN != null) {
			if (EMail == null) {
				sb.append(new StringBuffer("CN=").append(CN).toString());
			} else {
				sb.append(new StringBuffer(",CN=").append(CN).toString());
			}
		}
		if (O != null) {
			if (CN == null && EMail == null) {
				sb.append(new StringBuffer("O=").append(O).toString());
			} else {
				sb.append(new StringBuffer(",O=").append(O).toString());
			}
		}
		if (OU != null) {
			if (CN == null && EMail == null && O == null) {
				sb.append(new StringBuffer("OU=").append(OU).toString());
			} else {
				sb.append(new StringBuffer(",OU=").append(OU).toString());
			}
		}
		if (L != null) {
			if (CN == null && EMail == null && O == null && OU == null) {
				sb.append(new StringBuffer("L=").append(L).toString());
			} else {
				sb.append(new StringBuffer(",L=").append(L).toString());
			}
		}
		if (S != null) {
			if (CN == null && EMail == null && O == null && OU == null
					&& L == null) {
				sb.append(new StringBuffer("S=").append(S).toString());
			} else {
				sb.append(new StringBuffer(",S=").append(S).toString());
			}
		}
		if (C != null) {
			if (CN == null && EMail == null && O == null && OU == null
					&& L == null && S == null) {
				sb.append(new StringBuffer("C=").append(C).toString());
			} else {
				sb.append(new StringBuffer(",C=").append(C).toString());
			}
		}
		return sb.toString();
	}
}
